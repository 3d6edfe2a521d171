package log;

import android.util.Log;
import log.Logger.LogTree;

public final class SdkLogTree extends LogTree {

  public String logTag = "CloudDevSdk";

  @Override
  public final String formatStackElement(StackTraceElement callerElement) {
    return String.format("[(%s:%d):%s] ", callerElement.getFileName(), callerElement.getLineNumber(),
            callerElement.getMethodName());
  }

  // Only info and error messages are forwarded, under the fixed tag with the original tag prepended to the body.
  @Override
  public final void log(int logPriority, String tag, String logBody) {
    switch(logPriority) {
      case Log.INFO: case Log.ERROR:
        // The caller's tag is prefixed with no separator.
        super.log(logPriority, logTag, tag + logBody);
      default:
    }
  }
}
