/*
 * Stand-in for xUtils 2's ViewUtils (com.lidroid.xutils): inject fills the handler's @ViewInject
 * fields with the views of their ids and binds its @OnClick, @OnCompoundButtonCheckedChange and
 * @OnFocusChange methods as listeners of the views of theirs, by reflection over the handler's own
 * class. Views are looked up in the activity, or in the given root view. An id that is not found
 * leaves the field null and binds nothing.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(Object handler, View root) {
        // Only @ViewInject fields are filled; xUtils 2 also fills @ResInject fields with
        // resources.
        for (Field field : handler.getClass().getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject != null) {
                field.setAccessible(true);
                try {
                    field.set(handler, root.findViewById(inject.value()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (final Method method : handler.getClass().getDeclaredMethods()) {
            method.setAccessible(true);
            // Only three event annotations are bound here; xUtils 2 also binds others, such as
            // @OnLongClick and @OnItemClick.
            OnClick click = method.getAnnotation(OnClick.class);
            OnCompoundButtonCheckedChange checked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
            OnFocusChange focus = method.getAnnotation(OnFocusChange.class);
            if (click != null) {
                for (int id : click.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                call(method, handler, v);
                            }
                        });
                    }
                }
            }
            if (checked != null) {
                for (int id : checked.value()) {
                    View view = root.findViewById(id);
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                call(method, handler, button, isChecked);
                            }
                        });
                    }
                }
            }
            if (focus != null) {
                for (int id : focus.value()) {
                    View view = root.findViewById(id);
                    if (view != null) {
                        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                call(method, handler, v, hasFocus);
                            }
                        });
                    }
                }
            }
        }
    }

    private static void call(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
