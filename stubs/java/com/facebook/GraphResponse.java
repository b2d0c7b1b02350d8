// Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-core). Written from the app's calls only.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
