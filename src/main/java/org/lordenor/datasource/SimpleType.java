/*
 * Defines a named type whose values are checked by a list of validators. create passes a single
 * value, or each element of a List, to validateValue. validateValue runs
 * DefaultValidators.validateField against the context's current record and field, copies this
 * field's error to the context, and substitutes any resulting value the validators left on the
 * context. toJSON writes either the stored config with the current validators, or the bean
 * properties marked for automatic construction.
 */
package org.lordenor.datasource;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.util.DefaultValidators;
import org.lordenor.datasource.util.ErrorReport;
import org.lordenor.datasource.util.js.IToJSON;
import org.lordenor.datasource.util.js.JSTranslater;
import org.lordenor.datasource.util.xml.XML;
import org.w3c.dom.Element;

public class SimpleType implements IType, IToJSON {

    /**
     * Handed to DefaultValidators.validateField for every value; when null, create returns values
     * unchanged.
     */
    List validators = null;
    String name = null;
    /**
     * Optional settings. When present, toJSON writes them in place of the bean properties.
     */
    Map config = null;
    private IDataSourceManager dsMan;
    private static Util.Logger log = Util.getLogger();

    public SimpleType(IDataSourceManager dsMan, String name, Object validators){
        this.dsMan=dsMan;
        this.name=name;
        this.validators=DataUtils.makeListIfSingle(validators);
    }
    
    public SimpleType(IDataSourceManager dsMan, String name, Object validators, Map config){
        this.dsMan=dsMan;
        this.name=name;
        this.validators=DataUtils.makeListIfSingle(validators);
        this.config = config;
    }

    public String getName(){
        return this.name;
    }
    
    public Object getValidators(){
        return validators;
    }

    /**
     * A null value or a null validator list returns the value untouched. A List is validated
     * element by element and updated in place through ListIterator.set, so the caller's own list
     * is changed and returned; any other value is validated once.
     */
    public Object create(Object value, ValidationContext context) throws Exception{
        try{
            if((this.validators==null)||(value==null)) return value;
            if(!(value instanceof List)) return validateValue(value, context);
            List<Object> valueList = (List)value;
            ListIterator i = valueList.listIterator();
            while(i.hasNext()){
                i.set(validateValue(i.next(), context)); 
            }
            return valueList;
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public synchronized Object validateValue(Object value, ValidationContext context) throws Exception{
        try{
            // XML elements are reduced to a simple value before validation.
            if(value instanceof Element){ 
                value=XML.toSimpleValue((Element)value);
            }
            String fieldName = context.getFieldName();
            Map currentRecord = context.getCurrentRecord();
            ErrorReport errors = DefaultValidators.validateField( 
                                                                 context.getProps(),
                                                                 currentRecord,
                                                                 fieldName,
                                                                 this.validators,
                                                                 context,
                                                                 null,
                                                                 value
                                                                );
            if(errors!=null){
                // Only the error filed under this field's name is copied to the context.
                Object error = errors.get(fieldName);
                if(error!=null){context.addError(error);}            
            }
            if(context.resultingValueIsSet()){
                value=context.getResultingValue();
                // Clearing stops a resulting value from one call being applied to the next value
                // validated with the same context, such as the next list element in create.
                context.clearResultingValue();
            }
            return value;
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public void toJSON(Writer out, JSTranslater jsTrans) throws Exception{
        try {
            Map config = DataUtils.getProperties(this);
            if(this.config!=null){
                // Works on a copy, so replacing "validators" and removing "__cachedType" leave the
                // stored config unchanged.
                Map toPrint = new HashMap(this.config);
                toPrint.put("validators", config.get("validators"));
                toPrint.remove("__cachedType");
                jsTrans.toJS(toPrint, out);
            } else {
                // Without config, the bean properties are written with "__autoConstruct" set to
                // "SimpleType".
                config.put("__autoConstruct", "SimpleType");
                jsTrans.toJS(config, out);
            }
            return;
        } catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
    }
}
