/*
 * Returns the class named by the first candidate only when the lowercased device model exactly
 * matches an entry in a built-in list. Otherwise, or when that class cannot be loaded, it returns
 * null.
 */
package com.renbevo.helpers;

import android.os.Build;

import java.util.ArrayList;

public class ModelFilter {

    public static Class<?> filterActivity(String[] candidates) {
        ArrayList<String> models = new ArrayList<String>();
        models.add("htc one");

        String model = Build.MODEL.toLowerCase();
        for( String entry : models ) {
            if(model.equals(entry)) {
                try {
                    return Class.forName(candidates[0]);
                }catch( ClassNotFoundException ce) {
                    return null;
                }
            }
        }

        return null;
    }
}
