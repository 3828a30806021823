/*
 * Conversion facade whose String and String[] overloads and whose to-String conversion all route
 * through the inherited convert(Object, Class), so there is one conversion path.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public class ConvertUtilsBean2 extends ConvertUtilsBean {
    @Override
    public String convert(Object value) {
        return (String)convert(value, String.class);
    }

    @Override
    public Object convert(String value, Class<?> clazz) {
        return convert((Object)value, clazz);
    }

    @Override
    public Object convert(String[] value, Class<?> clazz) {
        return convert((Object)value, clazz);
    }
}
