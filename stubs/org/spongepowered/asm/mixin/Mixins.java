// Stand-in for the host (the Mixin library), written from the mod's callers.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies mixin configs without rewriting bytecode: the host's methods call {@link #callback}
 * at HEAD and at RETURN, which runs the {@code @Inject} handlers registered for them. An instance
 * handler runs on one instance of the mixin per target object, made from a subclass defined at
 * run time (the mixin class is abstract); its {@code @Shadow} fields are copied from the target
 * before the handler and back after it.
 */
public final class Mixins {
    private record Handler(Class<?> mixin, Method method, String at) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new HashMap<>();
    private static final Map<Object, Map<Class<?>, Object>> INSTANCES = new WeakHashMap<>();
    private static final Map<Class<?>, Class<?>> APPLIED = new HashMap<>();

    private Mixins() {}

    /** Reads a mixin config from the classpath and registers the handlers of its mixins. */
    public static synchronized void addConfiguration(String resource) {
        JsonObject config;
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("missing mixin config " + resource);
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("could not read " + resource, e);
        }
        String pkg = config.get("package").getAsString();
        for (String side : List.of("mixins", "client")) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                register(pkg + "." + name.getAsString());
            }
        }
    }

    private static void register(String className) {
        Class<?> mixin;
        try {
            // Loads each mixin as an ordinary class, which Mixin itself refuses.
            mixin = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("missing mixin " + className, e);
        }
        Mixin targets = mixin.getAnnotation(Mixin.class);
        if (targets == null) throw new IllegalStateException(className + " has no @Mixin");
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) continue;
            method.setAccessible(true);
            for (Class<?> target : targets.value()) {
                for (String name : inject.method()) {
                    for (At at : inject.at()) {
                        HANDLERS.computeIfAbsent(target.getName() + "#" + name, k -> new ArrayList<>())
                                .add(new Handler(mixin, method, at.value()));
                    }
                }
            }
        }
    }

    /**
     * Runs the handlers registered for {@code target}'s method {@code ci.getId()} at {@code at},
     * with the method's arguments and then {@code ci}. Returns whether one of them cancelled.
     */
    public static boolean callback(Class<?> target, Object self, String at, CallbackInfo ci, Object... args) {
        Object[] full = Arrays.copyOf(args, args.length + 1);
        full[args.length] = ci;
        for (Handler handler : HANDLERS.getOrDefault(target.getName() + "#" + ci.getId(), List.of())) {
            if (!handler.at().equals(at)) continue;
            if (Modifier.isStatic(handler.method().getModifiers())) {
                invoke(handler.method(), null, full);
                continue;
            }
            Object mixin = instance(handler.mixin(), self);
            // Copies in and back, so a @Shadow write reaches the target only after the handler,
            // unlike Mixin, which writes the field directly.
            copyShadows(handler.mixin(), self, mixin);
            try {
                invoke(handler.method(), mixin, full);
            } finally {
                copyShadows(handler.mixin(), mixin, self);
            }
        }
        return ci.isCancelled();
    }

    private static void invoke(Method method, Object on, Object[] args) {
        try {
            method.invoke(on, args);
        } catch (InvocationTargetException e) {
            // A checked exception from a handler arrives wrapped in IllegalStateException, unlike
            // Mixin, where it propagates as thrown.
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Object instance(Class<?> mixin, Object target) {
        return INSTANCES.computeIfAbsent(target, t -> new HashMap<>()).computeIfAbsent(mixin, Mixins::newInstance);
    }

    /** A concrete subclass of the abstract mixin class, defined in its package. */
    private static Object newInstance(Class<?> mixin) {
        ClassDesc parent = ClassDesc.of(mixin.getName());
        byte[] bytes = ClassFile.of().build(ClassDesc.of(mixin.getName() + "$Applied"), cls -> cls
                .withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL | ClassFile.ACC_SUPER)
                .withSuperclass(parent)
                .withMethodBody(ConstantDescs.INIT_NAME, ConstantDescs.MTD_void, ClassFile.ACC_PUBLIC, code -> code
                        .aload(0)
                        .invokespecial(parent, ConstantDescs.INIT_NAME, ConstantDescs.MTD_void)
                        .return_()));
        try {
            Class<?> applied = APPLIED.get(mixin);
            if (applied == null) {
                applied = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(bytes);
                APPLIED.put(mixin, applied);
            }
            return applied.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not instantiate mixin " + mixin.getName(), e);
        }
    }

    /** Copies every {@code @Shadow} field of the mixin from one object to the other. */
    private static void copyShadows(Class<?> mixin, Object from, Object to) {
        for (Field shadow : mixin.getDeclaredFields()) {
            if (!shadow.isAnnotationPresent(Shadow.class)) continue;
            try {
                Field source = field(from, shadow.getName());
                Field dest = field(to, shadow.getName());
                dest.set(to, source.get(from));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not copy @Shadow " + shadow.getName(), e);
            }
        }
    }

    private static Field field(Object holder, String name) throws NoSuchFieldException {
        for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
