/*
 * Stand-in for com.google.firebase.database.DatabaseError (firebase-database, not served). The
 * in-memory database never cancels a listener, so no error is ever made; the app names the type
 * only in onCancelled.
 */
package com.google.firebase.database;

/**
 * Lacks firebase-database's getCode, getMessage and toException.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
