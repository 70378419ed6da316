/*
 * Abstract node of a tree where each entity has a name and UUID and links to its parent and its
 * children.
 */
package tw.com.obterel.virtualization;

import java.util.List;

public abstract class AtenManagedEntity
{
	public abstract String getName();
	public abstract String getUuid();

	public abstract AtenManagedEntity getParent();
	public abstract List<AtenManagedEntity> getChildren();
}
