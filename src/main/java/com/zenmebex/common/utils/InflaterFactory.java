/*
 * Wraps existing layout inflater factories so that inflated views get the application's custom
 * font. The Factory path tries to build the view itself and falls back to the wrapped factory. It
 * then applies the font and, for action menu item views, the configured text size and color. The
 * Factory2 path only delegates to the wrapped Factory2 and applies the font to whatever it
 * returns. The font is set by reflection on any view whose class hierarchy declares
 * setTypeface(Typeface), recursing into child views.
 */
package com.zenmebex.common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.common.application.BaseApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 适配TypeFace
 */
public class InflaterFactory implements LayoutInflater.Factory, LayoutInflater.Factory2 {
    private LayoutInflater.Factory old;
    private LayoutInflater.Factory2 old2;
    /**
     * Used only for action menu item views in the Factory path; size goes to setTextSize and color
     * to setTextColor.
     */
    private int menuItemTextSize = 16;
    private int menuItemTextColor = 0;

    public InflaterFactory(LayoutInflater.Factory old, LayoutInflater.Factory2 old2) {
        this.old = old;
        this.old2 = old2;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        try {
            String prefix = null;
            // Only these three simple names get the android.widget. prefix; any other name goes to
            // createView unchanged, so a simple name like LinearLayout throws
            // ClassNotFoundException and is left to the wrapped factory.
            if (name.equals("EditText") || name.equals("TextView") || name.equals("CheckBox")) {
                prefix = "android.widget.";
            }
            view = inflater.createView(name, prefix, attrs);
        } catch (InflateException e) {
            view = null;
        } catch (ClassNotFoundException e) {
            view = null;
        }

        // Reached only when creation above failed; the wrapped factory may still return null.
        if (view == null && old != null)
            view = old.onCreateView(name, context, attrs);
        if (view != null)
            typefaceReplacer(view);
        // Runs after the font is applied, so the fields' size and color replace whatever the menu
        // item got during inflation.
        if(name.equalsIgnoreCase("android.support.v7.internal.view.menu.ActionMenuItemView")){
            ((TextView)view).setTextSize(menuItemTextSize);
            ((TextView)view).setTextColor(menuItemTextColor);
        }
        return view;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = null;
        if (old2 != null) {
            // Unlike the Factory path, no view is created here; without old2, or when it returns
            // null, null is returned.
            view = old2.onCreateView(parent, name, context, attrs);
            if (view != null){
                typefaceReplacer(view);
            }
        }

        return view;
    }

    public static void typefaceReplacer(View view) {
        // Children are handled before the view itself, so the whole subtree present now gets the
        // font; children added later are not touched.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                typefaceReplacer(vg.getChildAt(i));
            }
        }

        // Searches the runtime class and then its superclasses, so a TextView subclass finds the
        // inherited setTypeface.
        Method setTypefaceMethod = getMethod(view.getClass(), "setTypeface", Typeface.class);
        if (setTypefaceMethod != null) {
            try {
                // Reflection failures are swallowed, leaving the view's current typeface.
                setTypefaceMethod.invoke(view, BaseApplication.getInstance().getCustomFont());

            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }


    /**
     * getDeclaredMethod sees only methods declared on one class, so the search recurses up the
     * superclasses until the null superclass above Object ends it with null.
     */
    private static Method getMethod(Class clazz, String name,
                                    Class<?>... parameterTypes) {
        if (clazz == null)
            return null;
        Method m = null;
        try {
            m = clazz.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
        }
        if (m == null)
            m = getMethod(clazz.getSuperclass(), name, parameterTypes);
        return m;
    }

    public int getMenuItemTextSize() {
        return menuItemTextSize;
    }

    public void setMenuItemTextSize(int menuItemTextSize) {
        this.menuItemTextSize = menuItemTextSize;
    }

    public void setMenuItemTextColor(int menuItemTextColor) {
        this.menuItemTextColor = menuItemTextColor;
    }
}
