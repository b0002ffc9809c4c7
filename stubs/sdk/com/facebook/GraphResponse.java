// Stand-in for the Facebook SDK's Graph API response, which cannot be had here.
package com.facebook;

public class GraphResponse {
}
