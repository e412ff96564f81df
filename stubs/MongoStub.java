/*
 * Stands in for a MongoDB server: the in-memory server of mongo-java-server on 127.0.0.1.
 * Arguments: [port, 27017 when left out] [database.collection file: inserts the file's documents, one JSON document a line]
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;

public class MongoStub {

	/** Start the server, then load the file */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		// Data is held only in memory and lost on exit, unlike MongoDB, which keeps it on disk.
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		if( args.length > 2 ) {
			String[] names = args[1].split("\\.", 2);
			try( MongoClient client = new MongoClient("127.0.0.1", port) ) {
				DBCollection collection = client.getDB(names[0]).getCollection(names[1]);
				for( String line : Files.readAllLines(Path.of(args[2])) ) {
					if( !line.isBlank() ) collection.insert(BasicDBObject.parse(line));
				}
			}
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
	}
}
