/*
 * Opens a password-authenticated JSch session to the host, port and user of a shortcut and runs
 * one command there through a remote sh. The constructor parses the address and loads a known
 * hosts file from the app's external files directory. connect must succeed before runCommand, and
 * the stream getters only work after runCommand has opened the exec channel.
 */
package de.hp.terminalshortcut.executor;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.hp.terminalshortcut.model.Shortcut;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class SshManager {
	private final String user;
	private final int port;
	private final int timeout;
	private final String host;
	private final String password;
	private final JSch jsch;

	// when set, unknown host keys are accepted and stored in the known hosts file
	public boolean strictHostKeyChecking = false;

	private Session session;
	private ChannelExec execChannel;

	public SshManager(Context context, Shortcut shortcut) {
		// Only "host:port" with a numeric port is split; any other address is taken whole as the host.
		if (shortcut.getAddress().matches("[^:]*:\\d{1,5}")) {
			// For "myhost:2222" this gives host "myhost" and port 2222, while "a:b:22" fails the
			// pattern and is used whole as the host with port 22.
			String[] arr = shortcut.getAddress().split(":");
			port = Integer.parseInt(arr[1]);
			host = arr[0];
		} else {
			port = 22;
			host = shortcut.getAddress();
		}
		timeout = 30_000;

		jsch = new JSch();
		try {
			// The file is created empty first so JSch has a path to read keys from and store
			// accepted keys in; failures are only logged, so construction still completes.
			File knownHosts = new File(context.getExternalFilesDir(null), "known_hosts.txt");
			if (!knownHosts.exists()) {
				knownHosts.createNewFile();
			}
			jsch.setKnownHosts(knownHosts.getAbsolutePath());
		} catch (JSchException | IOException e) {
			Log.d("SSHManager", e.getMessage());
		}
		user = shortcut.getUser();
		password = shortcut.getPassword();
	}

	public void disconnect() {
		if (execChannel != null && execChannel.isConnected()) {
			try {
				// stops the command if it is still running
				execChannel.sendSignal("KILL");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			execChannel.disconnect();
		}
		if (session != null && session.isConnected()) {
			session.disconnect();
		}
	}

	/**
	 * Connect to host.
	 *
	 * @return On failure, the string describing the problem, null on success
	 */
	public String connect() {
		String error = null;
		try {
			session = jsch.getSession(user, host, port);
			session.setPassword(password);

			// Checking is relaxed only for a host with no stored key, so a known host whose key no
			// longer matches still fails in connect.
			if (strictHostKeyChecking && !isHostKnown())
				session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("PreferredAuthentications", "password");
			session.connect(timeout);
		} catch (JSchException e) {
			error = e.getMessage();
		}
		return error;
	}

	private boolean isHostKnown() {
		// Non-default ports are looked up in bracket form, so port 2222 gives "[myhost]:2222",
		// while port 22 uses the bare host.
		String hostKeyName = port == 22 ? host : "[" + host + "]:" + port;
		HostKey[] keys = jsch.getHostKeyRepository().getHostKey(hostKeyName, null);
		return keys != null && keys.length > 0;
	}

	/****
	 * Error stream provided during execution
	 ****/
	public InputStream getErrorStream() throws IOException {
		return execChannel.getErrStream();
	}

	/****
	 * Stream provided during execution
	 ****/
	public InputStream getInputStream() throws IOException {
		return execChannel.getInputStream();
	}

	/****
	 * Runs a command
	 ****/
	public void runCommand(String command) throws JSchException, IOException {
		execChannel = (ChannelExec) session.openChannel("exec");
		// The exec channel starts a plain sh, and the command is then fed on its standard input
		// followed by exit, so the shell ends after the command and its output stream closes.
		execChannel.setCommand("sh");
		final PipedOutputStream fromTerminalStream = new PipedOutputStream();
		final PipedInputStream toShellStream = new PipedInputStream(fromTerminalStream);
		execChannel.setInputStream(toShellStream);
		execChannel.connect();
		fromTerminalStream.write((command + "\n").getBytes("UTF-8"));
		fromTerminalStream.write("exit\n".getBytes("UTF-8"));
		fromTerminalStream.flush();
	}
}
