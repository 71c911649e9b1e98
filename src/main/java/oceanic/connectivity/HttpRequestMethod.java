/*
 * The HTTP methods the transports send; ElasticsearchTransporter uses HEAD and POST.
 */
package oceanic.connectivity;

public enum HttpRequestMethod {
    GET, HEAD, POST, PUT
}
