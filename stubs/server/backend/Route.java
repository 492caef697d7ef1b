// Stand-in for one backend handler: gets the parsed request, returns the "result" of the JSON reply.
package backend;

public interface Route {
	/** Returns the reply's "result" (or a whole reply made by Backend.ok/reply); throw Backend.fail(...) to refuse. */
	Object handle(Req req) throws Exception;
}
