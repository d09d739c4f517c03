/*
 * Resolves a stored key against a resource bundle for a locale, falling back to bundles under
 * package prefixes taken from the global configuration. getMessage returns the first bundle value
 * found, or a placeholder holding the key, and toString reports the result for the default locale.
 */
package org.lordenor.datasource.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.lordenor.datasource.configuration.Config;
import org.osgi.service.log.LogService;

/**
 * Retrieves localized messages from a resource bundle.
 */
public class LocaleMessage {
    private String key;
    private String bundleName;
    /**
     * Optional and set only by the three-argument constructor; when null, other lookup errors pass
     * silently.
     */
    private LogService log;

    public LocaleMessage(LogService log, String key, String bundleName) {
        this(key, bundleName);
        this.log = log;
    }

    public LocaleMessage(String key, String bundleName) {
        this.key = key;
        this.bundleName = bundleName;
    }

    public void setBundle(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getMessage(Locale locale) {
        try {
            if (locale == null) {
                locale = Locale.getDefault();
            }
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
            return bundle.getString(key);
        } catch (MissingResourceException mre) {
            // check the global config as last source.
            String[] packages = new String[0];
            // The prefixes are comma-separated and trimmed; e.g. "a.b, c" with bundle name "msgs"
            // tries "a.b.msgs" then "c.msgs" with the same locale.
            String packagesString = Config.getGlobal().getString("i18n.resourceBundle.packages");
            if (packagesString != null) {
                packages = packagesString.split(",");
            }
            for (int i = 0; i < packages.length; i++) {
                try {
                    ResourceBundle bundle = ResourceBundle.getBundle(packages[i].trim() + "." + bundleName, locale);
                    return bundle.getString(key);
                } catch (MissingResourceException nmre) {
                    //just continue
                }
            }
        } catch (Exception e) {
            // Covers failures of the first lookup other than a missing resource; exceptions thrown
            // while scanning the prefixes are not caught here.
            if (log != null) {
                log.log(LogService.LOG_WARNING, DataUtils.getStackTrace(e));
            }
        }
        // Placeholder used when nothing resolved, e.g. key "title" yields <fmt:message
        // key="title">.
        StringBuilder sb = new StringBuilder();
        sb.append("<fmt:message key=\"").append(key).append("\">");
        return sb.toString();
    }

    @Override
    public String toString() {
        String message = getMessage(Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        sb.append("i18n message: key=").append(key).append(", message=").append(message);
        return sb.toString();
    }
}
