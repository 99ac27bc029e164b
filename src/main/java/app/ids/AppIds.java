/*
 * Holds three fixed integer identifier constants in a non-instantiable class.
 */
package app.ids;

public abstract class AppIds {
	public static final int titleResId = 2131886614;
	public static final int messageResId = 2131886626;
	public static final int labelResId = 2131886627;
}
