/*
 * Handles a failed agreement save by passing the throwable's message to GuardianManager.showError
 * and then dismissing. Nothing is written to the stored preferences on this path.
 */
package com.zalrotix.seoulbus.login;

import io.reactivex.functions.Consumer;

final class SaveErrorConsumer<T> implements Consumer<Throwable> {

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
