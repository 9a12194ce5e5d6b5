package org.bradetia.testhelper.tgbase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;

/** Writes run scripts that start a Java main class with the TG folder settings, for tests that start services. */
public final class TestHelperTgbase
{
    private TestHelperTgbase()
    {
    }

    /**
     * Writes a script into file that sets TGROOT, TGSYS, TGDBS, TGSHARED and TGUSER and runs mainClass with args
     * on this JVM's class path; returns the shell command that runs such a script ("sh" or "cmd /c").
     */
    public static String createRunScript(File file, String tgroot, String tgsys, String tgdbs, String tgshared,
            String tguserdir, String mainClass, String[] args) throws IOException
    {
        boolean windows = SystemUtils.IS_OS_WINDOWS;
        // The java binary of the running JVM, so the script starts the same Java installation as
        // the test.
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        String[][] vars = {{"TGROOT", tgroot}, {"TGSYS", tgsys}, {"TGDBS", tgdbs}, {"TGSHARED", tgshared}, {"TGUSER", tguserdir}};
        // "@echo off" stops cmd from echoing each line of the script.
        StringBuilder script = new StringBuilder(windows ? "@echo off\r\n" : "#!/bin/sh\n");
        StringBuilder defines = new StringBuilder();
        for (String[] v : vars)
        {
            // A null setting is left out of both the environment and the -D options, so the
            // started program falls back to its own defaults. A set one is passed both ways, and
            // TgFile prefers the system property.
            if (v[1] != null)
            {
                script.append(windows ? "set " + v[0] + "=" + v[1] + "\r\n" : "export " + v[0] + "='" + v[1] + "'\n");
                defines.append(" \"-D").append(v[0]).append('=').append(v[1]).append('"');
            }
        }
        script.append('"').append(java).append("\" -cp \"").append(System.getProperty("java.class.path")).append('"')
                .append(defines).append(' ').append(mainClass);
        for (String a : ArrayUtils.nullToEmpty(args))
        {
            script.append(' ').append(a);
        }
        script.append(windows ? "\r\n" : "\n");
        Files.write(file.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
        // Windows has no executable bit. Elsewhere, a refusal is reported as an IOException.
        if (!windows && !file.setExecutable(true))
        {
            throw new IOException("cannot make " + file + " executable");
        }
        // The caller runs the script by putting this in front of its path.
        return windows ? "cmd /c" : "sh";
    }
}
