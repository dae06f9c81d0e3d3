// Stand-in for Getui's GTNotificationMessage (com.igexin.sdk.message), which no registry serves: a
// notification shown by the push service; this stand-in shows none.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
