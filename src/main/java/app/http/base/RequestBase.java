/*
 * Marker interface with no members; HttpClient casts it to HttpRequest.
 */
package app.http.base;

public interface RequestBase {
}
