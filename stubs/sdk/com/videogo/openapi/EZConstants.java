// Stand-in for the cloud camera SDK's constants (com.videogo.openapi.EZConstants).
package com.videogo.openapi;

public class EZConstants {
    public enum EZPTZDisplayCommand {
        EZPTZDisplayCommandFlip
    }
}
