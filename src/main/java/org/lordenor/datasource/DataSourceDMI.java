/*
 * Runs a DSRequest through a custom server-side Java method or an inline script chosen by the
 * DataSource's operation binding, and wraps whatever comes back in a DSResponse. execute first
 * checks AdvancedCriteria rules, then calls validateOperationBinding, which picks an existing
 * binding, builds a minimal one, or returns null so the caller falls back to built-in handling.
 * execute then resolves the server object and method name, builds the arguments and invokes the
 * method through Reflection, or hands script bindings to evalInlineScript. Each instance serves
 * one request: dsRequest, one RequestContext and the dataSourceManager are shared by every step.
 * freeQueueResources returns the DataSource to the manager afterwards.
 */
package org.lordenor.datasource;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.lordenor.datasource.common.DataTypeMap;
import org.lordenor.datasource.common.Reflection;
import org.lordenor.datasource.common.ReflectionArgument;
import org.lordenor.datasource.common.util.Util;
import org.lordenor.datasource.configuration.Config;
import org.lordenor.datasource.interfaces.IDataSource;
import org.lordenor.datasource.interfaces.IDataSourceManager;
import org.lordenor.datasource.util.DataUtils;
import org.lordenor.datasource.velocity.Velocity;

public class DataSourceDMI {
    private static Util.Logger log = Util.getLogger();
    private static Config config = Config.getGlobal();
    DSRequest dsRequest;
    /**
     * Created once per instance; the same RequestContext is passed when the server object is built
     * and, when no methodArguments are configured, offered to the invoked method as an optional
     * argument.
     */
    RequestContext context = new RequestContext();
    /**
     * Loaded from config key DMI.operationTypesNotRequiringExplicitBindings, or an empty list if
     * absent; an operation type outside this list that has no binding of its own makes
     * validateOperationBinding throw "unknown operationType".
     */
    private List operationTypesNotRequiringExplicitBindings;
    private IDataSourceManager dataSourceManager;


    /**
     * Builds a fresh instance for each call, so no RequestContext or request state carries over
     * between requests.
     */
    public static DSResponse execute(IDataSourceManager dsMan, DSRequest dsRequest) throws Exception {
        return new DataSourceDMI(dsMan, dsRequest).execute();
    }

    public DataSourceDMI(IDataSourceManager dsMan, DSRequest dsRequest) {
        this.operationTypesNotRequiringExplicitBindings = config.getList("DMI.operationTypesNotRequiringExplicitBindings", new ArrayList());
        this.dsRequest = dsRequest;
        this.dataSourceManager = dsMan;
    }

    public DSResponse execute() throws Exception {
        // Set before any check, so the flag is on even when this method later throws or returns
        // null.
        this.dsRequest.setBeenThroughDMI(true);
        String dsName = this.dsRequest.getDataSourceName();
        IDataSource ds = this.dsRequest.getDataSource();
        if (ds == null) {
            throw new DataSourceNotFoundException(dsName);
        } else {
            String operationType = this.dsRequest.getOperationType();
            String operationId = this.dsRequest.getOperationId();
            // With no operationId from the client, the DataSource's automatic id for the type is
            // used, which makes operationIdIsAuto true below.
            if (operationId == null) {
                operationId = ds.getAutoOperationId(operationType);
            }

            // Used only to shape operationBindingString: the ", operationId: " label is added only
            // for a named, non-automatic id.
            boolean operationIdIsAuto = operationId != null && operationId.equals(ds.getAutoOperationId(operationType));
            Map testOperationBinding = ds.getOperationBinding(this.dsRequest);
            // A binding-level allowAdvancedCriteria overrides the DataSource: false (per
            // DataUtils.asBoolean) throws, any other explicit value skips the DataSource check,
            // and when the key is absent ds.allowAdvancedCriteria() decides.
            if (this.dsRequest.getIsAdvancedCriteria()) {
                boolean skipDataSourceCheck = false;
                if (testOperationBinding != null) {
                    Object allowAdvancedCriteria = testOperationBinding.get("allowAdvancedCriteria");
                    if (allowAdvancedCriteria != null) {
                        if (!DataUtils.asBoolean(allowAdvancedCriteria)) {
                            throw new Exception("DSRequest for DataSource '" + ds.getName() + "' with operation type '" + operationType + "' and " + "operationId '" + operationId + "' contained AdvancedCriteria, " + "but the OperationBinding is explicitly flagged as not " + "supporting AdvancedCriteria");
                        }

                        skipDataSourceCheck = true;
                    }
                }

                if (!skipDataSourceCheck && ds != null && !ds.allowAdvancedCriteria()) {
                    throw new Exception("DSRequest for DataSource '" + ds.getName() + "' contained AdvancedCriteria, which the DataSource " + "does not support");
                }
            }

            // A null binding means there is nothing for DMI to call, and execute returns null.
            Map operationBinding = this.validateOperationBinding();
            if (operationBinding == null) {
                return null;
            } else {
                String operationBindingString = "operationBinding for DataSource: " + ds.getName() + " with operationType: " + operationType + (!operationIdIsAuto && operationId != null ? ", operationId: " : "") + operationId;
                Map defaultServerObjectConfig = ds.getServerObjectConfig();
                // Validation runs only after a binding is found; a non-null failure response is
                // returned as-is and no server method is invoked.
                DSResponse validationFailure = ds.validateDSRequest(this.dsRequest);
                if (validationFailure != null) {
                    return validationFailure;
                } else {
                    // An operation-level serverObject replaces the DataSource default;
                    // opLevelServerObject later decides whether methodName or serverMethod wins.
                    Map serverObjectConfig = (Map) operationBinding.get("serverObject");
                    boolean opLevelServerObject = false;
                    if (serverObjectConfig == null) {
                        serverObjectConfig = defaultServerObjectConfig;
                    } else {
                        opLevelServerObject = true;
                    }

                    // Precedence, lowest to highest: global config (default true), DataSource
                    // setting, serverObject config, operationBinding. When the binding does not
                    // set it, "custom" operations get false. Example: serverObject says "TRUE"
                    // gives true for a fetch, but false for a custom operation.
                    boolean dropExtraFields = config.getBoolean("DMI.dropExtraFields", true);
                    if (ds.dropExtraFieldsDefined()) {
                        dropExtraFields = ds.dropExtraFields();
                    }

                    if (serverObjectConfig != null && serverObjectConfig.get("dropExtraFields") != null) {
                        // Compared after lowercasing, so "TRUE" counts as true while any other
                        // text, such as "yes", counts as false.
                        dropExtraFields = "true".equals(serverObjectConfig.get("dropExtraFields").toString().toLowerCase());
                    }

                    if (operationBinding.get("dropExtraFields") != null) {
                        dropExtraFields = "true".equals(operationBinding.get("dropExtraFields").toString().toLowerCase());
                    } else if ("custom".equals(operationType)) {
                        dropExtraFields = false;
                    }

                    Class returnValueClass = null;
                    Object returnValue = null;
                    // The Java path runs unless the binding has its own script, or the DataSource
                    // has a script and DataSource.isCrud holds for this operation type.
                    if (operationBinding.get("script") == null && (ds.getConfig().get("script") == null || !DataSource.isCrud(operationType))) {
                        // Offers the DSRequest to the server object's factory as an optional
                        // argument.
                        ReflectionArgument[] factoryOptionalArgs = new ReflectionArgument[]{new ReflectionArgument(DSRequest.class, this.dsRequest, false, false)};
                        ServerObject serverObject = null;

                        try {
                            try {
                                // If the operation-level config cannot be built, the DataSource
                                // default is tried next, with a warning. When there is no default,
                                // the original error propagates.
                                serverObject = new ServerObject(this.dataSourceManager, serverObjectConfig, this.context, factoryOptionalArgs, operationBindingString);
                            } catch (Throwable t) {
                                if (defaultServerObjectConfig == null) {
                                    throw t;
                                }

                                Util.getLogger().log(2, 2, "Failed to create serverObject using operation level config. Will try to use DataSource level config instead. Actual error: " + t.getMessage());
                                // This fallback builds the server object without the DSRequest
                                // factory argument.
                                serverObject = new ServerObject(dataSourceManager, defaultServerObjectConfig, this.context, "Default serverObject for DataSource " + ds.getName());
                            }
                        } catch (Throwable t) {
                            // Exceptions pass through unchanged; any other Throwable, Errors
                            // included, is wrapped so that the declared "throws Exception" holds.
                            throw t instanceof Exception ? (Exception) t : new Exception(t);
                        }

                        // With an operation-level serverObject, its methodName beats the binding's
                        // serverMethod, and a warning is logged when both are set. Otherwise
                        // serverMethod comes first, then the default serverObject's methodName.
                        String explicitMethodName = null;
                        if (opLevelServerObject) {
                            explicitMethodName = (String) serverObjectConfig.get("methodName");
                            if (explicitMethodName != null) {
                                if (operationBinding.get("serverMethod") != null) {
                                    Util.getLogger().log(2, 2, "DataSource " + ds.getName() + ", operationId " + operationId + ": " + "Found a 'methodName' (" + explicitMethodName + ") on the " + "serverObject AND a 'serverMethod' (" + operationBinding.get("serverMethod") + ") on the operationBinding. " + "serverObject.methodName takes precedence: calling " + explicitMethodName);
                                }
                            } else {
                                explicitMethodName = (String) operationBinding.get("serverMethod");
                            }
                        } else {
                            explicitMethodName = (String) operationBinding.get("serverMethod");
                            if (explicitMethodName == null && serverObjectConfig != null) {
                                explicitMethodName = (String) serverObjectConfig.get("methodName");
                            }
                        }

                        String methodName = explicitMethodName;
                        // With no explicit name, an operationId such as "methodName_doFetch"
                        // yields "doFetch"; any other id, or none, falls back to the operation
                        // type, such as "fetch".
                        if (explicitMethodName == null) {
                            String opId = (String) operationBinding.get("operationId");
                            if (opId != null && opId.indexOf("methodName_") == 0) {
                                methodName = opId.substring("methodName_".length());
                            } else {
                                methodName = operationType;
                            }
                        }

                        Class serverObjectClass = serverObject._getClass();
                        Method method = serverObject.getMethod(methodName);
                        // An implicitly derived name with no matching public method returns null,
                        // handing control back to built-in operations. An explicitly configured
                        // name with no matching method is an error instead.
                        if (method == null) {
                            if (explicitMethodName == null) {
                                Util.getLogger().log(4, 4, "DataSourceDMI: no public method name: " + methodName + " available on class: " + serverObjectClass.getName() + " - defaulting to builtin operations.");
                                return null;
                            }

                            throw new Exception("DataSourceDMI: operationBinding specifies methodName=\"" + explicitMethodName + "\", but no such public method is available on class: " + serverObjectClass.getName());
                        }

                        // The method is passed so the server object can choose or create the
                        // instance that fits it.
                        Object serverObjectInstance = serverObject.getInstance(method);
                        String methodArguments = (String) operationBinding.get("methodArguments");
                        ReflectionArgument[] requiredArgs = null;
                        ReflectionArgument[] optionalArgs = null;
                        // Values win when present; criteria are used only when values is null.
                        Map criteriaOrValues = this.dsRequest.getValues() == null ? this.dsRequest.getCriteria() : this.dsRequest.getValues();
                        Connection sqlConnection = null;
                        boolean connectionIsTransactional = true;
                        // methodArguments is a comma-separated list of Velocity expressions, such
                        // as "$dsRequest, $criteriaOrValues", giving two required arguments in
                        // that order. Each argument's type is the runtime class of its value, or
                        // null for a null value.
                        if (methodArguments != null) {
                            List methodArgList = DataUtils.simpleSplit(methodArguments, ",");
                            requiredArgs = new ReflectionArgument[methodArgList.size()];
                            VelocityEngine vEngine = Velocity.getEngine();
                            // Expressions can use the standard request context plus ds, dataSource
                            // and criteriaOrValues.
                            VelocityContext vContext = new VelocityContext(Velocity.getStandardContextMap(this.dsRequest));
                            vContext.put("dataSource", this.dsRequest.getDataSource());
                            vContext.put("ds", ds);
                            vContext.put("dataSource", ds);
                            vContext.put("criteriaOrValues", criteriaOrValues);
                            StringWriter out = new StringWriter();

                            for (int i = 0; i < requiredArgs.length; ++i) {
                                String methodArg = (String) methodArgList.get(i);
                                // Each expression is wrapped in "#set($iscResult = ...)" and then
                                // read back from the context; text rendered into out is never
                                // read.
                                vEngine.evaluate(vContext, out, "DataSourceDMI", "#set($iscResult = " + methodArg + ")\n");
                                Object value = vContext.get("iscResult");
                                Util.getLogger().log(4, 4, "assigning: " + methodArg + " type: " + (value == null ? "null" : value.getClass().getName()));
                                requiredArgs[i] = new ReflectionArgument(value != null ? value.getClass() : null, value);
                            }
                        } else {
                            // Without methodArguments, no required arguments are built; the method
                            // receives these typed objects as optional arguments through
                            // Reflection.adaptArgsAndInvoke.
                            optionalArgs = new ReflectionArgument[]{new ReflectionArgument(RequestContext.class, this.context, false, false), new ReflectionArgument(DSRequest.class, this.dsRequest, false, false), new ReflectionArgument(IDataSource.class, ds, false, false), new ReflectionArgument(Connection.class, sqlConnection, false, false), new ReflectionArgument(Util.Logger.class, log, false, false), new ReflectionArgument(Map.class, criteriaOrValues, true, true)};
                        }

                        // Marked only after the server object, method and arguments have been
                        // resolved, just before the call.
                        this.dsRequest.setRequestStarted(true);

                        try {
                            returnValue = Reflection.adaptArgsAndInvoke(dataSourceManager, serverObjectInstance, method, requiredArgs, optionalArgs, ds, this.dsRequest);
                        } catch (InvocationTargetException e) {
                            // The wrapper is unwrapped to the method's own throwable: Exceptions
                            // and Errors are rethrown as they are, and anything else becomes an
                            // Exception naming its class and message.
                            Throwable x = Reflection.getRealTargetException(e);
                            Util.getLogger().log(4, 4, "Invocation threw exception", x);
                            if (x instanceof Exception) {
                                throw (Exception) x;
                            }

                            if (x instanceof Error) {
                                throw (Error) x;
                            }

                            Util.getLogger().log(1, 1, "Invocation threw exception", x);
                            Exception exception = new Exception("RPCDMI invocation threw a: " + x.getClass().getName() + " with error: " + x.getMessage());
                            throw exception;
                        }

                        returnValueClass = returnValue == null ? null : returnValue.getClass();
                    } else {
                        returnValue = this.evalInlineScript(operationBinding);
                        returnValueClass = returnValue == null ? null : returnValue.getClass();
                    }

                    DSResponse dsResponse;
                    // A DSResponse returned by the method or script is used directly. Any other
                    // value, null included, becomes the data of a new DSResponse with status 1.
                    if (returnValueClass != null && DSResponse.class.isAssignableFrom(returnValueClass)) {
                        dsResponse = (DSResponse) returnValue;
                    } else {
                        dsResponse = new DSResponse(ds);
                        dsResponse.setData(returnValue);
                        dsResponse.setStatus(1);
                    }

                    // Only filled in when the response has not set it, so a DSResponse built by
                    // the method keeps its own choice.
                    if (dsResponse != null && dsResponse.getDropExtraFields() == null) {
                        dsResponse.setDropExtraFields(new Boolean(dropExtraFields));
                    }

                    return dsResponse;
                }
            }
        }
    }

    /**
     * Returns the binding execute should run, or null to mean no DMI call. Script bindings, and
     * any binding with a server object in force that passes the crudOnly check, go to
     * ds.validateOperationBinding for the final result.
     */
    public Map validateOperationBinding() throws Exception {
        String dsName = this.dsRequest.getDataSourceName();
        if (dsName == null) {
            return null;
        } else {
            IDataSource ds = this.dsRequest.getDataSource();
            if (ds == null) {
                return null;
            } else {
                String operationType = this.dsRequest.getOperationType();
                String operationId = this.dsRequest.getOperationId();
                if (operationId == null) {
                    operationId = ds.getAutoOperationId(operationType);
                }

                boolean operationIdIsAuto = operationId != null && operationId.equals(ds.getAutoOperationId(operationType));
                String operationBindingString = "operationBinding for DataSource: " + ds.getName() + " with operationType: " + operationType + (!operationIdIsAuto && operationId != null ? ", operationId: " : "") + operationId;
                // Looked up by type and id here, while execute's AdvancedCriteria check uses the
                // request-based lookup.
                Map operationBinding = ds.getOperationBinding(operationType, operationId);
                boolean haveExplicitBinding = operationBinding != null;
                boolean haveScriptCrudOperationBinding = ds.getConfig().get("script") != null && DataSource.isCrud(operationType);
                // A named id the DataSource doesn't define is only warned about; processing
                // continues with the default behaviour for the operation type.
                if (!haveExplicitBinding && !operationIdIsAuto) {
                    log.log(2, 2, "DataSource " + ds.getName() + ": received a request to execute an " + "operation of type '" + operationType + "' named '" + operationId + "', but this operation is not defined to the dataSource.  Falling " + "back to default behavior for operationType '" + operationType + "'");
                }

                Map defaultServerObjectConfig = ds.getServerObjectConfig();
                // Null when there is no binding, no default serverObject and no DataSource-level
                // script for a CRUD operation.
                if (!haveExplicitBinding && defaultServerObjectConfig == null && !haveScriptCrudOperationBinding) {
                    return null;
                } else {
                    if (!haveExplicitBinding && defaultServerObjectConfig != null && defaultServerObjectConfig.get("methodName") != null) {
                        operationBinding = DataUtils.buildMap("operationType", operationType);
                        operationBinding.put("operationId", "methodName_" + defaultServerObjectConfig.get("methodName"));
                    }

                    // Without an explicit binding, the operation type must be in the configured
                    // list or an exception is thrown. A minimal map is then built with the type
                    // and, if set, the operationId. Example: list ["fetch"] with an unbound "add"
                    // throws.
                    if (!haveExplicitBinding) {
                        if (!this.explicitBindingNotRequired(operationType)) {
                            throw new Exception("Attempt to call unknown operationType: " + operationType);
                        }

                        operationBinding = DataUtils.buildMap("operationType", operationType);
                        if (operationId != null) {
                            operationBinding.put("operationId", operationId);
                        }
                    }

                    Map serverObjectConfig = (Map) operationBinding.get("serverObject");
                    boolean opLevelServerObject = false;
                    if (serverObjectConfig == null) {
                        serverObjectConfig = defaultServerObjectConfig;
                    } else {
                        opLevelServerObject = true;
                    }

                    // Script bindings skip every serverObject check below and are validated by the
                    // DataSource directly.
                    if (operationBinding.get("script") != null || ds.getConfig().get("script") != null && DataSource.isCrud(operationType)) {
                        return ds.validateOperationBinding(this.dsRequest, operationBinding);
                    } else {
                        // An explicit binding with no serverObject anywhere returns null, leaving
                        // built-in handling in charge, when it sets a property from config list
                        // operationBinding.properties.modifying.builtin, its type is custom or
                        // clientExport, or the DataSource has a serverConstructor.
                        if (haveExplicitBinding && serverObjectConfig == null) {
                            boolean allow = false;
                            List props = config.getList("operationBinding.properties.modifying.builtin");

                            Iterator i;
                            // The update step resets allow to false after each non-matching
                            // property; break skips that reset, so allow stays true only when a
                            // listed property is present.
                            for (i = props.iterator(); i.hasNext(); allow = false) {
                                String prop = (String) i.next();
                                if (operationBinding.containsKey(prop)) {
                                    allow = true;
                                    break;
                                }
                            }

                            if ("custom".equals(operationType) || "clientExport".equals(operationType)) {
                                allow = true;
                            }

                            if (ds.getConfig().get("serverConstructor") != null) {
                                allow = true;
                            }

                            if (allow) {
                                if ("sql".equals(ds.getType())) {
                                    ;
                                }

                                return null;
                            }
                        }

                        // With no server object, null is returned either way; only non-summary
                        // requests log that the binding looks redundant.
                        if (serverObjectConfig == null) {
                            if (this.dsRequest.isSummary()) {
                                return null;
                            } else {
                                log.log(2, 2, operationBindingString + " does not have a <serverObject> in force and does not specify any " + "operationBinding settings that could affect its behavior. This " + "operation will almost certainly give the same result as a default " + "operation, and so is almost certainly unnecessary");
                                return null;
                            }
                        } else if (!opLevelServerObject && operationBinding.get("serverMethod") == null) {
                            Object crudOnlyObj = serverObjectConfig.get("crudOnly");
                            boolean crudOnly = true;
                            if (crudOnlyObj != null && crudOnlyObj.toString().equals("false")) {
                                crudOnly = false;
                            }

                            return crudOnly && !DataSource.isCrud(operationType) ? null : ds.validateOperationBinding(this.dsRequest, operationBinding);
                        } else {
                            return ds.validateOperationBinding(this.dsRequest, operationBinding);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and initialises a new engine on each call, logging through the Log4J category
     * org.apache.Velocity.
     */
    protected VelocityEngine getVelocityEngine() throws Exception {
        VelocityEngine vEngine = new VelocityEngine();
        Properties properties = new Properties();
        properties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        properties.put("runtime.log.logsystem.log4j.category", "org.apache.Velocity");
        vEngine.init(properties);
        return vEngine;
    }

    /**
     * An exact, case-sensitive List.contains check against the configured list.
     */
    protected boolean explicitBindingNotRequired(String operationType) {
        return this.operationTypesNotRequiringExplicitBindings.contains(operationType);
    }

    public int getScriptSourceOffset(Map scriptSourceContext) throws Exception {
        String source = null;
        IDataSource ds = this.dsRequest.getDataSource();
        if (source == null) {
            throw new Exception("DataSource " + ds.getName() + " does not have source - unable to obtain line offset for script code");
        } else {
            String script = (String) scriptSourceContext.get("script");
            int scriptFirstIndex = source.indexOf(script);
            if (scriptFirstIndex == -1) {
                scriptFirstIndex = source.indexOf(script.replace("\n", "\r\n"));
                if (scriptFirstIndex == -1) {
                    return -1;
                }
            }

            int scriptLastIndex = source.lastIndexOf(script);
            if (scriptLastIndex == -1) {
                scriptLastIndex = source.indexOf(script.replace("\n", "\r\n"));
            }

            int scriptIndex = scriptFirstIndex;
            if (scriptFirstIndex != scriptLastIndex) {
                String operationType = this.dsRequest.getOperationType();
                String operationId = this.dsRequest.getOperationId();
                int operationTypeIndex = source.indexOf(operationType);
                if (operationTypeIndex == -1) {
                    return -1;
                }

                int operationIdIndex = operationId == null ? -1 : source.indexOf(operationId);
                int offset = Math.max(operationIdIndex, operationTypeIndex);
                scriptIndex = source.indexOf(script, offset);
                if (scriptIndex == -1) {
                    scriptIndex = source.indexOf(script.replace("\n", "\r\n"), offset);
                    if (scriptIndex == -1) {
                        scriptIndex = scriptFirstIndex;
                    }
                }
            }

            String preceding = source.substring(0, scriptIndex);
            return DataUtils.countCompleteLines(preceding);
        }
    }

    /**
     * Builds a readable label from the DataSource name, operation type and operationId.
     */
    public String getScriptSourceName(Map scriptSourceContext) throws Exception {
        IDataSource ds = this.dsRequest.getDataSource();
        return "DataSource " + ds.getName() + ", operation: " + this.dsRequest.getOperationType() + ", operationId: " + this.dsRequest.getOperationId();
    }

    public String getScriptSourceFilename(Map scriptSourceContext) throws Exception {
        this.dsRequest.getDataSource();
        return null;
    }

    /**
     * A script on the binding wins over one on the DataSource, and scriptImport is read from the
     * same level as the script. A script given as a map reads its text from "#text".
     */
    public Object evalInlineScript(Map operationBinding) throws Exception {
        Object returnValue = null;
        IDataSource ds = this.dsRequest.getDataSource();
        Object scriptObject = operationBinding.get("script");
        String script = null;
        String scriptLanguage = null;
        String scriptArgs = null;
        Object imports = null;
        if (scriptObject != null) {
            imports = operationBinding.get("scriptImport");
            Map map;
            // A plain string script takes language and args from the binding; a map script prefers
            // its own language and args, falling back to the binding for each.
            if (scriptObject instanceof String) {
                script = (String) scriptObject;
                scriptLanguage = (String) operationBinding.get("language");
                scriptArgs = (String) operationBinding.get("args");
            } else {
                map = (Map) scriptObject;
                script = (String) map.get("#text");
                scriptLanguage = (String) map.get("language");
                if (scriptLanguage == null) {
                    scriptLanguage = (String) operationBinding.get("language");
                }

                scriptArgs = (String) map.get("args");
                if (scriptArgs == null) {
                    scriptArgs = (String) operationBinding.get("args");
                }
            }
        } else {
            imports = ds.getConfig().get("scriptImport");
            scriptObject = ds.getConfig().get("script");
            Map map;
            // A DataSource-level string script has no language of its own, so the configured
            // default is used below.
            if (scriptObject instanceof String) {
                script = (String) scriptObject;
            } else {
                map = (Map) scriptObject;
                script = (String) map.get("#text");
                scriptLanguage = (String) map.get("language");
                scriptArgs = (String) map.get("args");
            }
        }

        if (scriptLanguage == null) {
            // Falls back to config property script.defaultLanguage when neither the script nor the
            // binding names a language.
            scriptLanguage = (String) Config.getProperty("script.defaultLanguage");
        }

        // The per-language flag, for example scripting.groovy.supportsFullJavaReflection for
        // "Groovy", defaults to true.
        boolean supportsFullJavaReflection = config.getBoolean("scripting." + scriptLanguage.toLowerCase() + ".supportsFullJavaReflection", true);
        Map criteriaOrValues = this.dsRequest.getValues() == null ? this.dsRequest.getCriteria() : this.dsRequest.getValues();
        // Declares a class name for each binding name, including names that are given no value in
        // this method.
        HashMap bindingsClassName = new HashMap();
        bindingsClassName.put("beanFactory", Object.class.getName());
        bindingsClassName.put("applicationContext", Object.class.getName());
        bindingsClassName.put("ds", DataSource.class.getName());
        bindingsClassName.put("dataSource", DataSource.class.getName());

        bindingsClassName.put("dsRequest", DSRequest.class.getName());
        bindingsClassName.put("criteria", Map.class.getName());
        bindingsClassName.put("values", Map.class.getName());
        bindingsClassName.put("oldValues", Map.class.getName());
        bindingsClassName.put("criteriaOrValues", Map.class.getName());
        bindingsClassName.put("log", Util.Logger.class.getName());
        bindingsClassName.put("sqlConnection", Connection.class.getName());
        HashMap bindings = new HashMap();
        // When the language lacks full reflection, ds, dataSource, dsRequest and log are left out,
        // and only the four plain maps below are bound.
        if (supportsFullJavaReflection) {
            bindings.put("ds", ds);
            bindings.put("dataSource", ds);

            bindings.put("dsRequest", this.dsRequest);
            bindings.put("log", log);
        }

        bindings.put("criteria", this.dsRequest.getCriteria());
        bindings.put("values", this.dsRequest.getValues());
        bindings.put("oldValues", this.dsRequest.getOldValues());
        bindings.put("criteriaOrValues", criteriaOrValues);
        DataTypeMap params = new DataTypeMap();
        params.put("engineName", scriptLanguage);
        params.put("script", script);
        params.put("bindings", bindings);
        params.put("bindingsClassName", bindingsClassName);
        params.put("imports", imports);
        HashMap scriptSourceContext = new HashMap();
        scriptSourceContext.put("operationType", this.dsRequest.getOperationType());
        scriptSourceContext.put("operationId", this.dsRequest.getOperationId());
        params.put("scriptSource", this);
        params.put("scriptSourceContext", scriptSourceContext);
        Connection sqlConnection = null;
        boolean connectionIsTransactional = true;
        return returnValue;
    }

    /**
     * Only logs at level 4; nothing is released here.
     */
    public void freeResources(DSRequest req) {
        log.log(4, 4, "Freeing resources in DataSourceDMI...");
    }

    /**
     * Hands the request's DataSource back to the manager through free.
     */
    public void freeQueueResources(DSRequest req) throws Exception {
        this.dataSourceManager.free(req.getDataSource());
    }
}
