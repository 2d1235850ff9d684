package navigation;

/**
 * Where the app goes on after the terms agreement screen closes: ProcessAll opens the main screen
 * and runs its start-up checks, Main just returns to the main screen that opened it.
 */
public enum ResumeType {
    ProcessAll,
    Main
}
