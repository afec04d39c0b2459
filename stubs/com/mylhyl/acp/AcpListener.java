/*
 * Stand-in for the Acp permission library's listener (no registry serves that library).
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
