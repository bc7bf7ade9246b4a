package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for machines without one (javax.sound finds it through META-INF/services): its clips take
 * the samples MicroEmulator's MMAPI player hands them and record whether they run, but make no sound.
 */
public final class SilentMixer extends MixerProvider implements InvocationHandler {

    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a mixer without sound", "1") { };

    /** Whether the last clip runs. */
    static volatile boolean running;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("getMixerInfo")) {
            return INFO;
        }
        if (name.equals("isLineSupported")) {
            return ((javax.sound.sampled.Line.Info) args[0]).getLineClass() == Clip.class;
        }
        if (name.equals("getLine")) {
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Clip.class}, this);
        }
        if (name.equals("start") || name.equals("loop")) {
            running = true;
        }
        if (name.equals("stop") || name.equals("close")) {
            running = false;
        }
        if (name.equals("getSourceLineInfo") || name.equals("getTargetLineInfo")) {
            return new javax.sound.sampled.Line.Info[] {new javax.sound.sampled.Line.Info(Clip.class)};
        }
        if (name.equals("getMaxLines")) {
            return -1;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (name.equals("equals")) {
            return proxy == args[0];
        }
        if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
    }
}
