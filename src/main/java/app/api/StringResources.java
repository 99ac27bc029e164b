/*
 * Looks up a string resource by id through the application context.
 */
package app.api;

import com.dortalia.mobile.base.ApplicationContext;

public abstract class StringResources {
    public static String getString(int resId) {
        return ApplicationContext.getContext().getString(resId);
    }

}
