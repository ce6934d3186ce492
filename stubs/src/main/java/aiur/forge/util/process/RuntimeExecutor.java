/*
 * Stand-in for the maker's utility library (aiur.forge, not to be had): runs a command line and
 * waits for it. The line is split at blanks; a part in double quotes stays one argument (without
 * the quotes). The program's output (and error output) is copied to standard error, so it never
 * mixes with the answers on standard output.
 */
package aiur.forge.util.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RuntimeExecutor {

	/** Runs commandLine, waits for it to end and returns its exit code. */
	public static int execute(String commandLine) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(split(commandLine));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		InputStream in = p.getInputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			System.err.write(b, 0, n);
		System.err.flush();
		return p.waitFor();
	}

	static List<String> split(String commandLine) {
		List<String> args = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (int i = 0; i < commandLine.length(); i++) {
			char c = commandLine.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				inArg = true;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (inArg)
					args.add(arg.toString());
				arg.setLength(0);
				inArg = false;
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		if (inArg)
			args.add(arg.toString());
		return args;
	}
}
