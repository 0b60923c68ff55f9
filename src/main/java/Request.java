/*
 * One high-score message: a request AuthRecord sends, or one record of a reply that RequestThread
 * decodes into AuthRecord's queue. data holds String, Integer and nested Object[] values.
 */
public final class Request {
	byte type;

	Object[] data;

	Request() {
	}

	Request(byte type, Object[] data) {
		this.type = type;
		this.data = data;
	}
}
