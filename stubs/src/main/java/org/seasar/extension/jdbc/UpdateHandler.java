// Stand-in for Seasar2's UpdateHandler (not served by any registry): runs one INSERT/UPDATE/DELETE
// with positional parameters and returns the updated row count.
package org.seasar.extension.jdbc;

public interface UpdateHandler {

	int execute(Object[] args);

	/** argTypes[i] picks the ValueType that binds args[i]. */
	int execute(Object[] args, Class<?>[] argTypes);
}
