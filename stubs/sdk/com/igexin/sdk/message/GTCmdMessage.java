// Stand-in for the Getui push SDK's command result type (no fields are read).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
