// Stand-in for the Amdatu JTA annotation (not served by any registry): only the members this project uses.
package org.amdatu.jta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {

	TxType value() default TxType.REQUIRED;

	enum TxType {
		REQUIRED, REQUIRES_NEW
	}
}
