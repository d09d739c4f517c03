package org.lordenor.datasource.configuration;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.collections.map.AbstractMapDecorator;
import org.apache.oro.text.perl.Perl5Util;
import org.osgi.service.log.LogService;

/*
	this class is a special decorator for a map; it interpolates noted data for you.
	it can be passed to Config as a data source for reading config data, with
	interpolation support.
*/

public class ConfigParser extends AbstractMapDecorator {
	private static LogService log;
	
	public ConfigParser(Map configData) {
		super(configData);
	}
	
	public ConfigParser() {
		super(new HashMap());
	}
	
	/**
	 * Swaps the decorated map so later reads interpolate against the data merged so far.
	 */
	public void setConfigData(Map data) {
		map=data;
	}
	
	/**
	 * Only String values are interpolated. An interpolation failure is printed, and the value is
	 * returned with as much substitution as succeeded before the failure.
	 */
	public Object get(Object key) {
		if (key==null) {
			return null;
		}
		
		Object value=super.get(key);
		
		if (value==null) {
			return value;
		}
		
		if (!(value instanceof String)) {
			return value;
		}
		
		
		
		try {
			value=interpolate(value.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
	

	protected Object interpolate(Object value) throws Exception {
		if (value instanceof String) {
			return interpolate((String)value);
		} else {
			return value;
		}
	}
	
	protected String interpolate(String value) throws Exception {
		/*
			interpolates all directives in the value
		*/
		
		if (value==null) {
			return null;
		}
		
		
		Perl5Util regex=new Perl5Util();
		
		//first: process all of the ${} variables.
		while (regex.match("m#(.*[^\\\\]|^)\\$\\{(.*?)\\}(.*)#",value)) {
			String preMatch=regex.group(1);
			String match=regex.group(2);
			String postMatch=regex.group(3);
			
			value=(preMatch==null?"":preMatch)+interpolateVariable(match)+postMatch;
			
		}
		
		//second: process all of the $ variables.
		while (regex.match("m#(.*[^\\\\]|^)\\$(.*)#",value)) {
			String preMatch=regex.group(1);
			String match=regex.group(2);
			value=(preMatch==null?"":preMatch)+interpolateVariable(match);
			
		}
		
		//finally: unescape \$ to a literal $.
		value=regex.substitute("s/\\\\\\$/\\$/g",value);
		
		/*
			// -- a variable is denoted by starting with $; a $ preceded by \ is not a variable.
	
			// -- a plain $ variable takes all text that follows the $ until end-of-line.
	
			// -- a variable is looked up via get(), so its value is interpolated as well.
				if the variable does not exist, an exception is thrown.
			
			// -- if the variable is ${} instead of a plain $, then the variable name is
				whatever follows until the next }.
		*/
		
		return value;
	}
	
	protected String interpolateVariable(String variable) throws Exception {
		/*
			this method interpolates a single variable and returns the result.
			either a jndi:contextClass:key:context lookup, or a variable name
			made of word characters and dots, looked up via get().
		*/
		Perl5Util regex=new Perl5Util();
		String variableName;
		Object interpolatedValue;
		
		// Form is jndi:contextClass:key:context; the middle key segment may be empty.
		if (regex.match("m#jndi\\:([^:]+):([^:]+)?:(\\S+)#",variable)) {
			String contextClass=interpolate(regex.group(1));
			String jndiKey=interpolate(regex.group(2));
			String keyContext=interpolate(regex.group(3));
			
            Context ctx=(Context)Class.forName(contextClass).newInstance();
            
            String interpolatedValue2="";
            
            if (ctx instanceof DirContext) {
				DirContext dirCtx=(DirContext)ctx;
				Attributes attrs=dirCtx.getAttributes(keyContext,new String[]{jndiKey});
				Attribute attr=null;
				if (attrs!=null) {
					attr=attrs.get(jndiKey);
				}
					
				if (attrs==null || attr==null) {
					throw new Exception("unable to resolve config variable: "+variable+" - lookup failed for key: "+jndiKey);
				}
				
					//now, generate the return value
				NamingEnumeration ne=attr.getAll();
				while (ne.hasMore()) {
					interpolatedValue2+=ne.next().toString();
					if (ne.hasMore()) {
						interpolatedValue2+=",";
					}
				}
				
				
				//now that we've resolved it, do a parameter substitution for
				//this variable.
				
				if (interpolatedValue2.indexOf("'")!=-1) {
					interpolatedValue2=regex.substitute("s/'/\\\\'/g",interpolatedValue2);
				}
				variable=regex.substitute("s'jndi\\:([^:]+):([^:]+)?:(\\S+)'"+interpolatedValue2+"'",variable);
				
				return variable;
				
			} else {
				throw new Exception("Resolved context type: "+ctx.getClass().getName()+" is not supported.");
			}
			
			
		}	else if (regex.match("m#([\\w.]+)#",variable)) {
			variableName=regex.group(1);
			// The lookup goes through get(), so referenced values are themselves interpolated; a
			// reference cycle recurses without bound.
			interpolatedValue=get(variableName);
			
			if (interpolatedValue==null) {
				throw new Exception("variable expansion failed for variable: "+variableName);
			}
			
			String theValue=interpolatedValue.toString();
			
			// Only the first run of word or dot characters is replaced, and any text after it is
			// kept. Example: "a.b/x" becomes the value of a.b followed by "/x".
			int at=variable.indexOf(variableName);
			variable=variable.substring(0,at)+theValue.replaceAll("\\$","\\\\\\$")+variable.substring(at+variableName.length());
			
			return variable;
			
		} else {
			throw new Exception("found variable expansion for directive '"+variable+"'but I'm unable to match"+
			" the characters following as a legitimate variable name."+
			" Acceptable variable names must match [a-zA-Z_0-9].");
		}

	}
	
}
