package com.zalrotix.seoulbus.login;

import d.a.i.d_2;

final class SaveErrorConsumer<T> implements d_2<Throwable> {

  SaveErrorConsumer(GuardianManager guardianManager) {
    this.guardianManager = guardianManager;
  }

  @Override
  public final void accept(Throwable e) {
    this.guardianManager.showError(e.getMessage());
    this.guardianManager.dismiss();
  }

  private final GuardianManager guardianManager;
} // end class SaveErrorConsumer
