/*
 * Declares the component method that injects fields into a FileTransferService.
 */
package com.android.airlink.core.notification;

public interface FileTransferService_GeneratedInjector {
  void injectFileTransferService(FileTransferService fileTransferService);
}
