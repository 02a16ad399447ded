// A stand-in for the QuickBlox SDK's QBUser: a QuickBlox user a session can be created for.
package com.quickblox.users.model;

/**
 * Empty, unlike the QuickBlox QBUser, which holds the user's id, login and password.
 */
public class QBUser {
}
