// Stand-in for Getui's GTCmdMessage (com.igexin.sdk.message), which no registry serves: the answer
// to a command sent to the push service; this stand-in sends none.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
