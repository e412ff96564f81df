package t3.utils.connman;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

/**
 * A connection to a MongoDB server, made from a connection string.
 */
public class Connection {

	private final MongoClient client;
	private final String connectionInfo;

	/**
	 * Create the client for a connection string such as mongodb://127.0.0.1:27017
	 */
	public Connection(String connectionString) {
		MongoClientURI uri = new MongoClientURI(connectionString);
		this.client = new MongoClient(uri);
		// Every host of the string, e.g. "h1:27017,h2:27017".
		this.connectionInfo = String.join(",", uri.getHosts());
	}

	/**
	 * @return the MongoDB client
	 */
	public MongoClient getClient() {
		return client;
	}

	/**
	 * @return the host:port text shown in the messages
	 */
	public String getConnectionInfo() {
		return connectionInfo;
	}
}
