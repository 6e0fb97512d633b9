/*
 * Works on one local clone of a remote Git repository through JGit. The constructor clones, and
 * the other methods create, check out and delete branches, and stage, commit and push on that
 * clone. The git field is created once in the constructor and used by every other method until
 * close releases it. Creating a branch does not check it out, so a typical flow is
 * gitCreateBranch, then gitCheckout, then gitAddFile, gitCommit and gitPush.
 */
package com.draletra.scoobydoo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitWrapper implements AutoCloseable {

    private Git git;
    private LoggingHelper loggingHelper = new LoggingHelper();

    public GitWrapper(String localPath, String remotePath) throws GitAPIException, IOException {
        File localRepoPath = new File(localPath);
        CloneCommand cloneCommand = Git.cloneRepository().setURI(remotePath).setDirectory(new File(localPath));
        // Any existing directory at localPath is deleted with all its content before cloning, so
        // each wrapper starts from a fresh clone.
        if (localRepoPath.exists()) {
            FileUtils.deleteDirectory(localRepoPath);
        }
        git = cloneCommand.call();
    }

    public void gitCreateBranch(String branchName, String username, String token) throws GitAPIException {
        List<String> branches = git.branchList()
                .setListMode(ListBranchCommand.ListMode.ALL)
                .call()
                .stream().map(Ref::getName)
                .collect(Collectors.toList());

        // Remote-tracking refs are listed as refs/remotes/origin/<name>; for branchName "feature"
        // the match is refs/remotes/origin/feature. A branch that exists only locally is not
        // matched here.
        if (branches.contains(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchName)) {
            loggingHelper.warn("Branch already exists! Deleting branch " + branchName);
            gitDeleteBranch(branchName, username, token);
        }

        loggingHelper.info("Creating branch " + branchName);
        // The new branch starts at the current HEAD.
        git.branchCreate().setName(branchName).call();
    }

    public void gitCheckout(String branchName) throws GitAPIException {
        loggingHelper.info("Checkout to branch " + branchName);
        CheckoutCommand checkoutCommand = git.checkout();
        checkoutCommand.setName(branchName);
        checkoutCommand.call();
    }

    public void gitAddFile(String filePattern) throws GitAPIException {
        loggingHelper.info("Adding File");
        git.add().addFilepattern(filePattern).call();
    }

    public void gitCommit(String commitMessage) throws GitAPIException {
        loggingHelper.info("Committing");
        git.commit().setMessage(commitMessage).call();
    }

    public void gitPush(String username, String token) throws GitAPIException {
        loggingHelper.info("Pushing!");
        PushCommand pushCommand = git.push();
        // username and token are supplied as username and password for this push only.
        pushCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, token));
        pushCommand.call();
    }

    public void gitDeleteBranch(String branchName, String username, String token) throws GitAPIException {
        loggingHelper.info("Deleting branch " + branchName);
        // Removes the local branch first, merged or not, then the remote one.
        git.branchDelete().setBranchNames(Constants.R_HEADS + branchName).setForce(true).call();

        // A refspec with no source and refs/heads/<name> as its destination is a delete refspec,
        // so pushing it removes the branch on origin.
        RefSpec refSpec = new RefSpec().setSource(null).setDestination(Constants.R_HEADS + branchName);
        PushCommand pushCommand = git.push();
        pushCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, token));
        pushCommand.setRefSpecs(refSpec).setRemote("origin").call();
    }

    /**
     * Releases the clone's repository; the local files stay.
     */
    @Override
    public void close() {
        git.close();
    }
}
