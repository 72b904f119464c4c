/*
 * Empty class with no fields or methods, so it holds no behavior.
 */
package cz.elvafen.mobile.fragment;

public class HomeFragment {
}
