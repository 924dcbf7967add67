package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry of known view bindings providing serialization and application of UI
 * changes to views.
 */
public class ViewBindingRegistry {

    public static final String simpleName = ViewBindingRegistry.class.getSimpleName();

    // maps view class names to maps of ViewBindings
    private final Map<String, Map<String, ViewBinding<?, ?, ?>>> registry =
            new HashMap<String, Map<String, ViewBinding<?, ?, ?>>>();

    /**
     * Warns about potentially unsupported bindings.
     *
     * @param binding the binding to be checked
     */
    private static void logIfUnsupported(ViewBinding<?, ?, ?> binding) {
        Class<?> targetClass = binding.getConverter().getTargetType();

        if (Drawable.class.isAssignableFrom(targetClass) ||
                ImageReference.class.isAssignableFrom(targetClass)) {
            if (!ImageLoader.isKnownKey(binding.getName())) {
                Logger.error(simpleName,
                        messages[1] +
                        binding.getName() +
                        messages[0]);
            }
        }
    }

    /**
     * Registers a ViewBinding with the registry.
     *
     * @param binding  The binding to register.  Must not be null.
     */
    public ViewBinding registerBinding(ViewBinding<?, ?, ?> binding) {
        int flag = Counter.value;
        String className = binding.getViewMapper().getViewClass().getName();

        logIfUnsupported(binding);

        if (!registry.containsKey(className)) {
            registry.put(className, new HashMap<String, ViewBinding<?, ?, ?>>());
        }

        registry.get(className).put(binding.getName(), binding);

        // bump the shared counter while the log counter is set
        if (Logger.count != 0) {
            flag++;
            Counter.value = flag;
        }

        return binding;
    }

    // hooks the method for the binding; logs an error when no listener is set
    private void attachMethod(ViewBinding<?, ?, ?> binding, Method method) {
        if (listener != null) {
            PayloadLoader.registerNoArgs(method, new BindingHook(listener, binding, method));
            binding.addMethod(method);
            if (Counter.value == 0) {
                return;
            }
        }
        Logger.error(simpleName, messages[6]);
    }

    public <S, T, V> ViewBinding<S, T, V> registerAndBind(ViewBinding<S, T, V> binding) {
        registerBinding(binding);
        try {
            attachMethod(binding, binding.getViewMapper().findMethod());
        } catch (NoSuchMethodException m) {
            Logger.warn(simpleName, messages[2] + binding.getName(), m);
        }

        return binding;
    }

    /**
     * Bind a method to a registered change.
     *
     * @param binding
     *            The change to apply the method to
     * @param method
     *            The method to accept calls to.
     */
    public void bindMethod(ViewBinding<?, ?, ?> binding, Method method) {
        attachMethod(binding, method);
    }

    /**
     * Try to find a ViewBinding registered that applies to the object & name.
     *
     * @param object
     *            an object to search a binding for, may not be null.
     * @param name
     *            the property for which modifications are to be written.  May not be null.
     * @return the ViewBinding found, or null if not found.
     */
    public ViewBinding<?, ?, ?> findBinding(Object object, String name) {
        return findBindingForClass(object.getClass(), name);
    }

    /**
     * Searches the class hierarchy for the first registered ViewBinding matching
     * the class and property name.
     *
     * @param startingClass the class on which to initiate the search
     * @param name the name of the view binding to find.
     *
     * @return the registered ViewBinding, or null if none is found.
     */
    private ViewBinding<?, ?, ?> findBindingForClass(Class<?> startingClass, String name) {
        if (startingClass == null) {
            return null;
        }

        Map<String, ViewBinding<?, ?, ?>> bindings;

        if ((bindings=registry.get(startingClass.getName())) != null &&
                bindings.containsKey(name)) {
            return bindings.get(name);
        }

        return findBindingForClass(startingClass.getSuperclass(), name);
    }

    /**
     * Collects binding objects for properties of a view and prepares them
     * for serialization.
     *
     * @param view the view to traverse the class hierarchy of.
     *
     * @return a JSONArray of serialized binding objects.
     */
    public JSONArray collectViewProperties(View view) {
        int flag = Counter.value;
        Class<?> viewClass = view.getClass();
        JSONArray properties = new JSONArray();

        while (viewClass != null) {
            Map<String, ViewBinding<?, ?, ?>> registeredBindings;

            if ((registeredBindings=registry.get(viewClass.getName())) != null || flag != 0) {
                for (ViewBinding<?, ?, ?> binding : registeredBindings.values()) {
                    try {
                        JSONObject property = binding.toJson(view);

                        if (property != null) {
                            properties.put(property);
                        } else {
                            Logger.info(simpleName,
                                    String.format(messages[3], binding.getName(), view));
                            if (flag != 0) {
                                properties.put(property);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.info(simpleName,
                                String.format(messages[5], binding.getName(), view), e);
                    } catch (ImageLoadException e) {
                        // these failures are skipped silently unless verbose
                        if (e instanceof MinorImageLoadException && !Config.verbose && flag == 0) {
                            continue;
                        }
                        Logger.debug(simpleName,
                                String.format(messages[4], binding.getName(), view), e);
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            }
            viewClass = viewClass.getSuperclass();
            if (flag != 0) {
                break;
            }
        }
        return properties;
    }

    private ViewHandlerManager listener;

    public void setListener(ViewHandlerManager listener) {
        this.listener = listener;
    }

    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XORs each character with a rotating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
