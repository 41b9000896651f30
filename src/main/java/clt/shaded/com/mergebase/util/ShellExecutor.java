package clt.shaded.com.mergebase.util;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ShellExecutor {

    /**
     * Returns >0 on fail, or =0 on success.
     */
    int runProcess(Path dir, @NotNull String programAndArgs, String summary) ;

    /**
     * Same as runProcess, but throws exception if exit code isn't 0
     */
    void runProcess2(Path dir, @NotNull String programAndArgs, String summary) throws ShellExecutionException;

    List<String> getLines();

    List<String> getErrorLines();
}
