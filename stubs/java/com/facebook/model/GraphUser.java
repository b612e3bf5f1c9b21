// Stand-in for the Facebook SDK 3 GraphUser (not served by any registry here): the user the
// me-request of the Request stand-in answers with.
package com.facebook.model;

public interface GraphUser {

    Object getProperty(String propertyName);
}
