/*
 * Holds a ParamField together with an arbitrary object value, both fixed at construction and read
 * back through getters.
 */
package app.eft;

class TypedValue {

    public ParamField getType() {

        return type;
    }

    public Object getValue() {

        return value;
    }

    private final ParamField type;
    private final Object value;

    public TypedValue(ParamField type, Object value, boolean isRequired) {
        this.type = type;
        this.value = value;
    }

}
