/*
 * Byte and text utilities: they read raw resources and streams into bytes or strings, pull PNG
 * image paths out of HTML, and write bytes or strings to files. The text readers build on
 * getStreamContentAsBytes and return null after printing the error when reading fails, while the
 * file writers pass their IOException to the caller.
 */
package net.zenvetra.lib;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadText {

    public static String readTextResource(Context context, int rID){
        return readTextResource(context, rID, "UTF-8");
    }

    /**
     * The resource stream is closed in finally on both paths; an unknown encoding also ends in
     * null.
     */
    public static String readTextResource(Context context, int rID, String encoding){
        InputStream is = context.getResources().openRawResource(rID);
        String s = null;
        try {
            s = new String(getStreamContentAsBytes(is), encoding);
        } catch(Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }
        return s;
    }

    /**
     * Reads the whole stream in chunks until read returns -1 and never closes it, so the caller
     * owns the stream.
     */
    public static byte[] getStreamContentAsBytes(InputStream is) throws Exception {
        BufferedInputStream buffer = new BufferedInputStream(is, 8192);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // a zero-length buffer would make read() return 0 forever
        byte[] data = new byte[Math.max(is.available(), 8192)];
        int available;
        while ((available = buffer.read(data)) > -1) {
            output.write(data, 0, available);
        }
        return output.toByteArray();
    }

    /**
     * Overload picked when the argument's static type is FileInputStream; sizes one array from
     * available() and fills it with a single read.
     */
    public static byte[] getStreamContentAsBytes(FileInputStream is) throws Exception {
        byte[] content = new byte[is.available()];
        is.read(content);
        return content;
    }

    /**
     * Collects every match in order, duplicates included; e.g. src="images/logo_2.png" yields
     * images/logo_2.png, while a path with a hyphen or a deeper folder does not match.
     */
    public static ArrayList<String> extractImagesLink(String htmlData){
        ArrayList<String> list = new ArrayList<String>();
        String regex = "images/\\w+\\.png";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(htmlData);

        while (m.find()) {
            String r = m.group();
            list.add(r);
        }
        return list;
    }

    /**
     * Creates missing parent folders, then overwrites the file; fileName needs a parent folder
     * because getParentFile is used without a null check.
     */
    public static void dataToFile(byte[] data, String fileName) throws IOException {
        File f = new File(fileName);
        File parent = f.getParentFile();
        if(!parent.exists()) parent.mkdirs();
        if(!f.exists()) f.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(f);
        try {
            outputStream.write(data);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    public static void dataToFile(byte[] data, File f) throws IOException {
        File parent = f.getParentFile();
        if(!parent.exists()) parent.mkdirs();
        if(!f.exists()) f.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(f);
        try {
            outputStream.write(data);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Encodes with the platform default charset.
     */
    public static void stringToFile(String string, String fileName) throws IOException{
        byte[] data = string.getBytes();
        dataToFile(data, fileName);
    }

    /**
     * Decodes with the platform default charset and leaves the stream open; returns null on
     * failure.
     */
    public static String getStringByInputStream(InputStream input){
        String s = null;
        try {
            byte[] datas = ReadText.getStreamContentAsBytes(input);
            s = new String(datas);
        } catch (Exception e) { 
            e.printStackTrace(System.err);
        }
        return s;
    }
}
