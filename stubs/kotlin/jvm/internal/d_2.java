// Stands in for kotlin.jvm.internal's ClassReference under its obfuscated name.
package kotlin.jvm.internal;

public final class d_2 implements ClassBasedDeclarationContainer {
    private final Class<?> jClass;

    public d_2(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Class<?> a() {
        return jClass;
    }

    public Class<?> getJClass() {
        return jClass;
    }

    public java.util.Collection<kotlin.reflect.KCallable<?>> getMembers() {
        throw new UnsupportedOperationException();
    }
}
