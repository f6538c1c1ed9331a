package any.utils.DB2;

/**
 * <tt>DB2Container</tt> representing a single container of a DB2 table space.
 */
public class DB2Container {

	private String containerID = null;
	private String containerName = null;

	/**
	 * @param instName	The instance of the table space.
	 * @param dbName	The database of the table space.
	 * @param tablespaceID	The ID of the table space holding the container.
	 * @param tablespaceName	The name of the table space holding the container.
	 * @param id	The container ID.
	 * @param name	The container name.
	 */
	public DB2Container(String instName, String dbName, String tablespaceID, String tablespaceName, String id, String name) {
		this.containerID = id;
		this.containerName = name;
	}

	public String getContainerID() {
		return containerID;
	}

	public String getContainerName() {
		return containerName;
	}
}
