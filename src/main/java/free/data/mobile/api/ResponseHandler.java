package free.data.mobile.api;

public abstract class ResponseHandler {
	public ResponseHandler() {

	}

	//Implement this
	public abstract void onResponse(String response);
}
