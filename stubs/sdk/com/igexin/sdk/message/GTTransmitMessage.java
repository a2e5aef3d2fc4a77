// Stand-in for the Getui push SDK's pass-through message type (no fields are read).
package com.igexin.sdk.message;

public class GTTransmitMessage {
}
