// Stands in for kotlin.jvm.internal's ClassReference under its obfuscated name.
package kotlin.jvm.internal;

public final class d_2 implements q5.c {
    private final Class<?> jClass;

    public d_2(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Class<?> a() {
        return jClass;
    }
}
