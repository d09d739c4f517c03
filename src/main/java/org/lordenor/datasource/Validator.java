package org.lordenor.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.ErrorMessage;
import org.lordenor.datasource.velocity.Velocity;

public class Validator extends HashMap implements IDoNotAdapt {

    private Map errorVariables = new HashMap();
    
    public Validator() {
        super();
    }
    
    public Validator(Map fieldData) {
        this(fieldData, null);
    }
    
    public Validator(Map fieldData, BasicDataSource ds) {
        super();
        // The ds argument is not used; only the field data is copied in.
        DataUtils.mapMerge(fieldData, this);
    }

    public boolean getBoolean(String key){

        return DataUtils.getBoolean(this, key);
    }
    
    public String getProperty(String property) {
        // Reads the entry twice; values are returned through toString, so any type is accepted.
        if (get(property) == null) { 
            return null;
        } else {
            return get(property).toString();
        }
    }

    public Object getObjectProperty(String property) {
        if (get(property) == null) { 
            return null;
        } else { 
            return get(property);
        }
    }

    public List getListProperty(String property) {
        if (get(property) == null) {
            return null;
        } else {
            // Throws ClassCastException if the stored value is not a List; getMapProperty does the
            // same for non-Maps.
            return (List)get(property);
        }
    }

    public Map getMapProperty(String property) {
        if (get(property) == null) {
            return null;
        } else {
            return (Map)get(property);
        }
    }
    
    /** Utilities for getting individual Validator parameters out */
    
    public boolean isClientOnly(){
        return getBoolean("clientOnly");
    }
    
    public boolean isServerOnly(){
        return getBoolean("serverOnly");
    }

    public boolean isStopIfFalse(){
        return getBoolean("stopIfFalse");
    }

    public String getErrorMessage(){
        return getProperty("errorMessage");
    }
    
    /** The expression which must evaluate for the Validator to succeed.
     * May either be a String, in which case it is a velocity expression, or
     * a Map, containing a #text entry containing the actual expression, and a
     * language entry telling us which interpreter to use 
     */
    public String getServerCondition(){
        Object obj = getObjectProperty("serverCondition");
        if (obj == null) {
            return null;
        } else if (obj instanceof Map) {
            // Map form: the expression is under "#text"; getLanguage reads "language" from the
            // same map.
            return (String)((Map)obj).get("#text");
        } else {
            //just assume it's a String of Velocity
            return obj.toString();
        }
            
    }
    
    public Object getScriptImports(){
        return getObjectProperty("scriptImport");
    }
    
    public String getLanguage(){
        Object obj = getObjectProperty("serverCondition");
        if (obj != null && obj instanceof Map) {
            return (String)((Map)obj).get("language");
        }
        return null;
    }
    
    public String getType(){
        String type = getProperty("type");
        if (type == null) {
            //but the type could also be the '_constructor' as when loaded from
            //a simpleType config file
            type = getProperty("_constructor");
        }
        return type;
    }

    /** set a variable to be interpolated into the errorMessage before it is displayed */
    public void addErrorMessageVariable(String name, String value) {
        errorVariables.put(name, value);
    }
    
    public Map getErrorMessageVariables() {
        return errorVariables;
    }
    
    /* Evaluate an ErrorMessage, applying any variables. Does not set as the errorMsg of this
     * Validator
     */
    public ErrorMessage evaluateErrorMessage(ErrorMessage error) throws Exception {
        // Interpolates the variables added through addErrorMessageVariable (DefaultValidators adds
        // the template context), then overwrites the error's string on the passed object.
        String evaluated = Velocity.evaluateAsString(error.getErrorString(), 
                                            errorVariables, 
                                            "evaluating error message", null,
                                            false);
        error.setErrorString(evaluated);
        return error;
    }

}
