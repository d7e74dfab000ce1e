/*
 * Runs the program's Start entry point in this JVM and returns what it printed, with System.out
 * captured and all white space removed. The tests then match that text with contains or a regex.
 * startOn puts the data file first in the argument list, and start fixes that file to
 * example/data.json. members and period build JSON arguments whose inner JSON travels as an
 * escaped string. run reads one command line for a job from example/jobs and splits it into
 * arguments.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The AI dimension member query, the scene currency scale form and the period operator, each run through the start as the host runs it, on the example data. */
class StartJobsTest {

    /**
     * Any expected text passed to contains must also be written without any white space, because
     * the printout has all of it removed.
     */
    static String start(String... args) throws Exception {
        return startOn("example/data.json", args);
    }

    /** The start's printout, white space dropped, on the given data file. */
    static String startOn(String data, String... args) throws Exception {
        // The real stream is kept so the finally block can restore it even when Start.main throws;
        // otherwise later tests would print into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is UTF-8 with autoflush, matching the UTF-8 decoding below, so the Chinese
        // messages compare exactly.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // The data file goes first and the caller's arguments follow unchanged, e.g.
            // start("service", "X") passes {"example/data.json", "service", "X"}.
            String[] all = new String[args.length + 1];
            all[0] = data;
            System.arraycopy(args, 0, all, 1, args.length);
            Start.main(all);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8).replaceAll("\\s+", "");
    }

    /**
     * The map JSON becomes a string value with its quotes escaped, while more is pasted raw after
     * it, so more must be empty or start with a comma.
     */
    static String members(String map, String more) throws Exception {
        return start("service", "kd.fi.bcm.api.bd.CmAiBdService", "queryDimensionMembers",
                "[{\"map\":\"" + map.replace("\"", "\\\"") + "\"" + more + "}]");
    }

    @Test
    void dimensionMembersArePagedFilteredAndTreed() throws Exception {
        // start counts pages from 1: page 1 of length 5 holds Account through A02, page 2 holds
        // A03 through A07, and total counts all 12 members whichever page is asked.
        String first = members("{\"baseId\":\"15\"}", ",\"start\":1,\"length\":5");
        assertTrue(first.contains("\"total\":12"), first);
        assertTrue(first.contains("\"number\":\"Account\"") && first.contains("\"number\":\"A02\""), first);
        assertFalse(first.contains("\"number\":\"A03\""), first);
        assertTrue(first.contains("\"id\":\"1501\",\"name\":\"Balancesheet\",\"number\":\"BS\",\"parentId\":\"1500\""), first);
        assertFalse(first.contains("\"name\":\"Cash\",\"number\":\"A01\",\"parentId\""), first);

        String second = members("{\"baseId\":\"15\"}", ",\"start\":2,\"length\":5");
        assertTrue(second.contains("\"number\":\"A03\"") && second.contains("\"number\":\"A07\""), second);
        assertFalse(second.contains("\"number\":\"A02\"") || second.contains("\"number\":\"A08\""), second);

        // With a filter and no paging, only the single matching member A04 is counted.
        String filtered = members("{\"baseId\":\"15\"}", ",\"filter\":\"Pay\"");
        assertTrue(filtered.contains("\"total\":1") && filtered.contains("\"number\":\"A04\""), filtered);

        // An unknown base id gives an empty map at the end of the printout, not an error.
        assertTrue(members("{\"baseId\":\"999\"}", "").endsWith("{}"), "unknown baseId gives an empty map");
    }

    @Test
    void sceneCurrencyScaleRefusesAScaleBelowTheMinimumAndReturnsTheRows() throws Exception {
        // The parent cache holds the rows under the key that sign names; CNY carries scale 4 and
        // USD none. -1 on row 0 is refused with the range tip and the cell keeps 4, while 6 on row
        // 1 is kept; OK returns both rows with seq from 1, numeric currency ids and id 0.
        String out = start("form", "bcm_scenecurrencyscale", "kd.fi.bcm.formplugin.dimensionnew.SceneCurrencyScalePlugin",
                "--param", "sign=cur", "--parent-cache",
                "cur=[{\"id\":\"1601\",\"number\":\"CNY\",\"name\":\"Yuan\",\"scale\":\"4\"},{\"id\":\"1602\",\"number\":\"USD\",\"name\":\"Dollar\"}]",
                "set:cbscale[0]=-1", "set:cbscale[1]=6", "click:btnok");
        assertTrue(out.contains("tip:只可设置0到10的精度。"), out);
        assertTrue(out.contains("valuecbscale[0]:4"), out);
        assertTrue(out.contains("returntoparent:[{\"id\":0,\"seq\":1,\"currencyid\":1601,\"currencynum\":\"CNY\","
                + "\"currencyname\":\"Yuan\",\"cbscale\":4},{\"id\":0,\"seq\":2,\"currencyid\":1602,\"currencynum\":\"USD\","
                + "\"currencyname\":\"Dollar\",\"cbscale\":6}]"), out);
    }

    @Test
    void sceneCurrencyScaleRefusesAScaleAboveTheMaximum() throws Exception {
        // USD had no scale in the parent cache, so refusing 11 leaves its cell at 0, and 0 is what
        // goes back to the parent.
        String out = start("form", "bcm_scenecurrencyscale", "kd.fi.bcm.formplugin.dimensionnew.SceneCurrencyScalePlugin",
                "--param", "sign=cur", "--parent-cache",
                "cur=[{\"id\":\"1601\",\"number\":\"CNY\",\"name\":\"Yuan\",\"scale\":\"4\"},{\"id\":\"1602\",\"number\":\"USD\",\"name\":\"Dollar\"}]",
                "set:cbscale[1]=11", "click:btnok");
        assertTrue(out.contains("tip:只可设置0到10的精度。"), out);
        assertTrue(out.contains("valuecbscale[1]:0"), out);
        assertTrue(out.contains("\"currencynum\":\"USD\",\"currencyname\":\"Dollar\",\"cbscale\":0}]"), out);
    }

    static String period(String optype) throws Exception {
        return period(optype, 1);
    }

    static String period(String optype, long executor) throws Exception {
        // paramSetting is JSON held inside a JSON string, so its quotes are escaped once more
        // before it is embedded.
        String setting = "{\"scenario\":201,\"year\":300,\"period\":401,\"optype\":\"" + optype
                + "\",\"entity\":[{\"id\":\"102\",\"scope\":\"10\"},{\"id\":\"104\",\"scope\":\"10\"}]}";
        return start("operator", "kd.fi.bcm.task.periodmanage.PeriodOperator", "{\"modelId\":1,\"scenarioId\":201,\"executor\":"
                + executor + ",\"paramSetting\":\"" + setting.replace("\"", "\\\"") + "\"}");
    }

    @Test
    void periodOperatorOpensThePeriodOfTwoOrganisations() throws Exception {
        String out = period("1");
        assertTrue(out.contains("result:truemessages:[]"), out);
        assertTrue(out.contains("\"orgnumber\":\"C\",\"datastatus\":\"A\""), out);
        assertTrue(out.contains("\"orgnumber\":\"B\",\"datastatus\":\"A\""), out);

        // An empty operation type gives result false with the empty-option message.
        String empty = period("");
        assertTrue(empty.contains("result:falsemessages:[\"期间管理的执行参数操作选项为空，请检查配置。\"]"), empty);
    }

    @Test
    void periodOperatorRefusesAnExecutorWithoutThePermissionItem() throws Exception {
        // Executor 2 is refused, and nothing naming the period entity table is printed.
        String out = period("1", 2);
        assertTrue(out.contains("User2无执行操作权限。"), out);
        assertFalse(out.contains("bcm_periodmanageentity"), out);
    }

    /** The n-th run (from 0, comment lines left out) of the job in its area's example/jobs/Jn.txt, split as a shell does (single quotes). */
    static String[] run(String job, int n) throws Exception {
        // The file is named by the text before the first hyphen, e.g. job J2-07 reads
        // example/jobs/J2.txt.
        java.util.List<String> lines = java.nio.file.Files.readAllLines(java.nio.file.Path.of("example/jobs/" + job.substring(0, job.indexOf('-')) + ".txt"));
        // indexOf returns the first equal line, which is the header the stream found; orElseThrow
        // fails the test when no header exists.
        int at = lines.indexOf(lines.stream().filter(l -> l.startsWith("# " + job + " ")).findFirst().orElseThrow()) + 1;
        // Comment lines are skipped without being counted, because runs++ runs only on non-comment
        // lines. E.g. with n=1 and lines "#x", "a", "b" after the header, "a" is run 0 and the
        // loop stops at "b".
        for (int runs = 0; lines.get(at).startsWith("#") || runs++ < n; at++) {
        }
        java.util.List<String> args = new java.util.ArrayList<>();
        // null means no argument is open, so repeated spaces make no empty arguments, while a
        // quote opens one, so '' yields an empty argument.
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : lines.get(at).toCharArray()) {
            // Quotes only toggle quoting and are dropped, e.g. a 'b c' d gives a, b c and d.
            if (c == '\'') {
                quoted = !quoted;
                arg = arg == null ? new StringBuilder() : arg;
            } else if (c == ' ' && !quoted) {
                if (arg != null) {
                    args.add(arg.toString());
                }
                arg = null;
            } else {
                arg = (arg == null ? new StringBuilder() : arg).append(c);
            }
        }
        // The last argument has no space after it, so it is added here.
        if (arg != null) {
            args.add(arg.toString());
        }
        return args.toArray(new String[0]);
    }
}
