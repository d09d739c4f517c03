package org.lordenor.datasource.interfaces;

/**
 * datasource static class constants
 *
 */
public interface CONSTANTS {

    /**
     * this is the relation WS datasource fields
     */
    public final static String DS_ENTITY_RELATIONS_FIELDNAME = "ds_entity_relations";
    /**
     * datasource id property name in the config properties
     */
    public final static String DS_ID = "dataSourceId";
    /**
     * entityReferenceId field is used in the meta and relations in other entities to reference it
     */
    public final static String DS_ENTITY_REFERENCE_ID_FIELDNAME = "entityReferenceId";

    /**
     * Denotes the list of properties or structures that resemble the
     * properties of entities which if matched by a filter statement indicate a relation.
     */
    public final static String DS_REL_ENTITY_LIST = "ds_entity_relations";
    /**
     * Holds a key name, not the id itself; values in this interface are matched as exact strings,
     * so renaming one changes which key is read.
     */
    public final static String DS_REL_ENTITY_ID_FIELD = "relatedIdField";
    /* the field used to relate itself with the main object */
    public static final String DS_REL_ENTITY_NAME_FIELD = "relatedEntityNameField";
    /**
     * the datasource request stored in DS_REL_ENTITY_LIST
     * used for updating related entities
     */
    public final static String DS_REL_ENTITY_DSREQUEST = "dsRequest";
    /**
     * Key for an entity's own primary key, kept apart from entityReferenceId, which other entities
     * use to reference it.
     */
    public final static String DS_ENTITY_PK_FIELDNAME = "entityPK";
    /**
     * Key whose value is an entity class name.
     */
    public final static String DS_ENTITY_TYPE_FIELDNAME = "entityClassName";
}
