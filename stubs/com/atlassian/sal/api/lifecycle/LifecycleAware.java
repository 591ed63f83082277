// Stand-in for SAL.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
  void onStart();
}
