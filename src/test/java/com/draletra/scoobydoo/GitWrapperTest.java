/*
 * Exercises GitWrapper against a bare repository in a temp directory that plays the Git server,
 * seeded with one commit on main. It checks four things: building the wrapper removes earlier
 * contents of the work directory; a created branch is pushed with its commits; a second wrapper on
 * the same directory recreates the branch from main, dropping the earlier commit; and the branch
 * is finally deleted on the origin.
 */
package com.draletra.scoobydoo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;

public class GitWrapperTest {

    /**
     * Reads a branch of the bare repository that stands for the Git server.
     */
    private static Ref originBranch(File origin, String branch) throws Exception {
        try (Git git = Git.open(origin)) {
            return git.getRepository().exactRef("refs/heads/" + branch);
        }
    }

    /**
     * Returns the full message of the commit the origin branch points to. If the branch is
     * missing, originBranch returns null and this call throws.
     */
    private static String originMessage(File origin, String branch) throws Exception {
        try (Git git = Git.open(origin); RevWalk walk = new RevWalk(git.getRepository())) {
            return walk.parseCommit(originBranch(origin, branch).getObjectId()).getFullMessage();
        }
    }

    @Test
    public void clonesBranchesCommitsPushesAndDeletesBranches() throws Exception {
        Path root = Files.createTempDirectory("git");
        File origin = root.resolve("origin.git").toFile();
        // The bare repository has no working tree, so the seed commit goes through a separate
        // clone and a push to main.
        Git.init().setBare(true).setInitialBranch("main").setDirectory(origin).call().close();
        try (Git seed = Git.cloneRepository().setURI(origin.toURI().toString()).setDirectory(root.resolve("seed").toFile()).call()) {
            Files.writeString(root.resolve("seed/README"), "seed");
            seed.add().addFilepattern("README").call();
            seed.commit().setMessage("Seed").call();
            seed.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
        }
        Path work = root.resolve("work");
        // Leftover directory in the work path; its removal shows that the wrapper's constructor
        // clears earlier contents.
        Files.createDirectories(work.resolve("stale"));

        GitWrapper gitWrapper = new GitWrapper(work.toString(), origin.toURI().toString());
        assertFalse(Files.exists(work.resolve("stale")));
        gitWrapper.gitCreateBranch("feature", "fred", "token");
        gitWrapper.gitCheckout("feature");
        Files.writeString(work.resolve("clue.txt"), "a clue");
        gitWrapper.gitAddFile("clue.txt");
        gitWrapper.gitCommit("Add a clue");
        gitWrapper.gitPush("fred", "token");
        assertEquals(originMessage(origin, "feature"), "Add a clue");

        GitWrapper again = new GitWrapper(work.toString(), origin.toURI().toString());
        again.gitCreateBranch("feature", "fred", "token");
        // Creating the branch again removes the earlier remote feature branch, so the origin has
        // no feature ref until the next push.
        assertNull(originBranch(origin, "feature"));
        again.gitCheckout("feature");
        again.gitPush("fred", "token");
        assertEquals(originMessage(origin, "feature"), "Seed");

        Files.writeString(work.resolve("clue.txt"), "another clue");
        again.gitAddFile("clue.txt");
        again.gitCommit("Add another clue");
        again.gitPush("fred", "token");
        again.gitCheckout("main");
        again.gitDeleteBranch("feature", "fred", "token");
        assertNull(originBranch(origin, "feature"));
    }
}
