/*
 * Tests the studio-side API: build version info, loading native libraries by build name, finding
 * and starting applications through TauAccess, the studio access lifecycle, driving an application
 * through properties, Tcl scripts and named commands, and opening workspaces and projects from
 * plain text files. Applications are compared through holds by their native address.
 */
package com.torlavex.tau;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Version info, library loading, applications, and workspaces and projects, through the stand-in. */
class StudioTest {

    @TempDir
    Path dir;

    private static boolean holds(List<ITtdStudioAccess> apps, ITtdStudioAccess app) {
        // Matches by the wrapper's address field, since different wrappers can stand for the same
        // application.
        return apps.stream().anyMatch(a -> ((CppObjectWrapper) a).address == ((CppObjectWrapper) app).address);
    }

    @Test
    void versionInfoReportsTheBuild() {
        IVersionInfo info = VersionInfo.getVersionInfo();
        // getVersionInfo returns the same instance on each call.
        assertSame(info, VersionInfo.getVersionInfo());
        assertEquals("unicode", info.getCharacterEncoding());
        assertEquals("release", info.getConfiguration());
        assertEquals("Stand-in Studio", info.getProductName());
        assertFalse(info.getRegistryCompanyName().isEmpty());
        // The version must be three dot-separated numbers; on failure the actual string is shown.
        assertTrue(info.getVersionString().matches("\\d+\\.\\d+\\.\\d+"), info.getVersionString());
    }

    @Test
    void loadsLibrariesByTheirBuildName() {
        APIUtilities.loadAPILibrary("U2DLL");
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> APIUtilities.loadAPILibrary("NoSuchDLL"));
        // The error message carries the name as looked up: lowercased, with a u appended.
        assertTrue(e.getMessage().contains("nosuchdllu"), e.getMessage());
    }

    @Test
    void findsAndStartsApplications() throws Throwable {
        ITtdTauAccess tau = TauAccess.getTauAccess();
        ITtdStudioAccess app = tau.startNewTauApplication();
        int pid = Integer.parseInt(app.getApplicationPID());
        // PID and version come back as strings; the major version is the text before the first
        // dot.
        int major = Integer.parseInt(app.getApplicationVersion().split("\\.")[0]);
        assertTrue(holds(tau.getRunningTauApplications(), app));
        assertTrue(holds(tau.getRunningTauApplicationsInRange(major, major), app));
        // The range includes its ends, so major to major finds the application and a range
        // starting above it does not.
        assertFalse(holds(tau.getRunningTauApplicationsInRange(major + 1, major + 9), app));
        assertEquals(pid, Integer.parseInt(tau.getTauApplicationWithPID(pid).getApplicationPID()));
        assertEquals(pid, Integer.parseInt(tau.getTauApplicationAtNetworkLocation("localhost", pid).getApplicationPID()));
        assertNull(tau.getTauApplicationAtNetworkLocation("elsewhere.invalid", pid));
        // An unknown host or PID gives null rather than an exception.
        assertNull(tau.getTauApplicationWithPID(-1));
        // Each start gives a new process.
        assertNotEquals(pid, Integer.parseInt(tau.startNewTauApplication().getApplicationPID()));
    }

    @Test
    void studioAccessIsRegisteredWhileInitialized() throws Throwable {
        TauStudioAPI.intializeStudioAccess();
        ITtdStudioAccess studio = TauStudioAPI.getStudioAccess();
        assertTrue(holds(TauAccess.getTauAccess().getRunningTauApplications(), studio));
        TauStudioAPI.finalizeStudioAccess();
        assertNull(TauStudioAPI.getStudioAccess());
        // The studio access counts as a running application only between initialize and finalize.
        assertFalse(holds(TauAccess.getTauAccess().getRunningTauApplications(), studio));
    }

    @Test
    void drivesAnApplication() throws Throwable {
        ITtdStudioAccess app = TauAccess.getTauAccess().startNewTauApplication();
        assertEquals(VersionInfo.getVersionInfo().getProductName(), app.getApplicationName());
        assertEquals(VersionInfo.getVersionInfo().getVersionString(), app.getApplicationVersion());
        // The user name is the OS user followed by "@" and more text.
        assertTrue(app.getApplicationUserName().startsWith(System.getProperty("user.name") + "@"));
        app.showApplication();
        app.setProperty("Editor/Font", "Mono");
        assertEquals("Mono", app.getProperty("Editor/Font"));
        // An unset property throws, with the key in the message.
        assertTrue(assertThrows(APIError.class, () -> app.getProperty("Editor/Size")).getMessage().contains("Editor/Size"));
        assertEquals("", app.interpretTclScript("proc mark {} { set ::marked 1 }"));
        app.executeNamedCommand("mark");
        assertEquals("", app.interpretTclScript("expr {$::marked}"));
        // A failing script returns its error text instead of throwing, while an unknown named
        // command below throws APIError.
        assertTrue(app.interpretTclScript("error broken").contains("broken"));
        assertTrue(assertThrows(APIError.class, () -> app.executeNamedCommand("unknownCommand")).getMessage().contains("unknownCommand"));
    }

    @Test
    void opensWorkspacesAndProjects() throws Throwable {
        ITtdStudioAccess app = TauAccess.getTauAccess().startNewTauApplication();
        // With no workspace open, openProject fails.
        assertThrows(APIError.class, () -> app.openProject("first"));
        String created = dir.resolve("new.ttw").toString();
        assertEquals(created, app.newWorkspace(created).getPath());
        assertEquals(created, app.getWorkspace().getPath());
        // Creating a workspace again on the same path throws.
        assertThrows(APIError.class, () -> app.newWorkspace(created));
        assertThrows(APIError.class, () -> app.openWorkspace(dir.resolve("missing.ttw").toString()));

        // The workspace lists project files one per line relative to its directory; a project's
        // name is its file name without .ttp, so sub/second.ttp is "second".
        Files.writeString(dir.resolve("main.ttw"), "first.ttp\nsub/second.ttp\n");
        ITtdWorkspace ws = app.openWorkspace(dir.resolve("main.ttw").toString());
        ITtdProject second = ws.getProject("second");
        assertEquals("second", second.getName());
        assertEquals(dir.resolve("sub/second.ttp").toString(), second.getPath());
        assertNull(ws.getProject("third"));
        assertEquals("first", app.openProject("first").getName());
        // openProject throws for a name the open workspace lacks, where ws.getProject gives null.
        assertThrows(APIError.class, () -> app.openProject("third"));
        assertNull(ws.getActiveProject());
        assertNull(app.getSelection());
        ws.setActiveProject(second);
        assertEquals("second", ws.getActiveProject().getName());
        // Setting the active project also makes it the application's selection, which was null
        // before.
        assertEquals("second", ((ITtdProject) app.getSelection()).getName());
    }
}
