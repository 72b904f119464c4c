/*
 * Renders document rows from a cursor for NewAPIListActivity. For each position getView moves the
 * cursor, reuses the row's views through a ViewHolder, and reads the columns named in `from` in a
 * fixed order: name, size, page count, and for root category 157 also date and description. It
 * then builds a Document or a techdocuments File from the same cursor row and checks whether that
 * id's PDF is already on disk. A stored PDF shows the document-type marker; otherwise a download
 * button starts FileDownloadOperation and refreshes the list when the download ends.
 */
package cz.elvafen.mobile.documents.newapi;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.elvafen.mobile.R;
import cz.elvafen.mobile.ElvafenManager;
import cz.elvafen.mobile.documents.FileDownloadOperation;
import cz.elvafen.mobile.model.DocumentIface;
import cz.elvafen.mobile.model.documents.Document;
import cz.elvafen.mobile.model.techdocuments.File;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvetra.lib.Storage;

public class DocumentCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Kept so the download button's click handler can create a FileDownloadOperation.
	 */
	private final Context context;

	/**
	 * Caches the row's views; it is stored as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView nameText;
		TextView sizeText, pageCountText, fileDescText, dateText;
		View docType;
		Button downloadBtn;
	}

	private final LayoutInflater inflater;
	private final int rootCategoryId;
	/**
	 * Read by position: from[0] name, from[1] size, from[2] page count, and for category 157
	 * from[3] date and from[4] description. DocumentLoader passes all five.
	 */
	final String[] from;
    final int[] to; 


	public DocumentCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags, int rootCatId) {
		super(context, layout, c, from, to, flags);
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.rootCategoryId = rootCatId;
		this.from = from;
        this.to = to; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// If the cursor cannot move to the position, convertView is returned unchanged.
		if (getCursor().moveToPosition(position)) {
			ViewHolder holder;
			
			if (convertView == null) {
				// Each new row gets its holder once; later reuse goes through the tag.
				convertView = inflater.inflate(R.layout.catalog_nd_row_item, null, false);
				
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.documents_list_name_file);				
				holder.sizeText = (TextView) convertView.findViewById(R.id.size_text);
				holder.pageCountText = (TextView) convertView.findViewById(R.id.page_count);
				holder.fileDescText = (TextView) convertView.findViewById(R.id.file_desc);
				holder.dateText = (TextView) convertView.findViewById(R.id.file_date);
				
				holder.docType = convertView.findViewById(R.id.document_type);
				holder.downloadBtn = (Button) convertView.findViewById(R.id.download_button);

				convertView.setTag(holder);
			} else {
				// A recycled row keeps its old texts and visibilities, so every field below is set
				// again and each visibility is set in both branches.
				holder = (ViewHolder) convertView.getTag();
			} 

			// cursor.moveToPosition(position) == true
            String name = getCursor().getString(getCursor().getColumnIndex(from[0]));
            holder.nameText.setText(name);
            String size = getCursor().getString(getCursor().getColumnIndex(from[1]));
            // The size column is read as text and parsed to a long before formatting, so the
            // column must hold digits only.
            holder.sizeText.setText(Storage.humanReadableFilesize(Long.parseLong(size)));
            String pageCount = getCursor().getString(getCursor().getColumnIndex(from[2]));
            holder.pageCountText.setText("Počet stran : " + pageCount);
            // Only root category 157 shows the date and description; every other category hides
            // both views.
            if(rootCategoryId == 157) {
            	holder.dateText.setVisibility(View.VISIBLE);
            	// The date column is parsed with one pattern and printed with another; on a
            	// ParseException the stack trace is printed and dateText keeps whatever text the
            	// row had.
            	DateFormat formatter = new SimpleDateFormat("yyy-mm-dd");    
            	try {
            	    String dateString = getCursor().getString(getCursor().getColumnIndex(from[3]));
	                Date date = formatter.parse(dateString);  
	                holder.dateText.setText("Datum: " + (new SimpleDateFormat("dd.mm.yyyy")).format(date));
            	} catch (ParseException e) {
					e.printStackTrace();
				}
                

                holder.fileDescText.setVisibility(View.VISIBLE);
                holder.fileDescText.setText(getCursor().getString(getCursor().getColumnIndex(from[4])));
            } else {
            	holder.dateText.setVisibility(View.GONE);
            	holder.fileDescText.setVisibility(View.GONE);
            }
            DocumentIface document;
            // The presence of a "_docId" column picks the model class; both give the id used for
            // the PDF lookup.
            if(getCursor().getColumnIndex("_docId") != -1) {
            	document = new Document(getCursor());
            } else {
            	document = new File(getCursor());
            }
	        // Whether this id's PDF is on disk decides between the marker and the download button.
	        java.io.File file = ElvafenManager.getInstance().api.AssetFileFromIdAndExt(document.getId(), "pdf");
            if (file.exists()) {
            	holder.docType.setVisibility(View.VISIBLE);
            	holder.downloadBtn.setVisibility(View.GONE);
            } else {
            		holder.docType.setVisibility(View.GONE);
                	holder.downloadBtn.setVisibility(View.VISIBLE);
                	// A final copy is needed so the anonymous click handler can capture the
                	// document.
                	final DocumentIface iface = document;
                	holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileDownloadOperation f = new FileDownloadOperation(context) {
	   	            			 protected void onPostExecute(Boolean result) {
	   	            				// Rebinding after the download reruns the file.exists check,
	   	            				// so the row swaps its button for the marker.
	   	            				DocumentCursorAdapter.this.notifyDataSetChanged();
	   	            				
	   	            				super.onPostExecute(result);
	   	            			 };
	   	            		 };
	   	            		 f.execute(iface);
						}
                	});
            	}
		}
		return convertView;
	}
}
