/*
 * Hands out one shared JDBC connection to the MariaDB server named in the device's settings and
 * runs SQL on it. Connect reuses the static connection while it answers within 2 seconds, and
 * otherwise calls reconnect, which rebuilds it from the settings file. Every query helper goes
 * through statement, so it either gets that connection or an SQLException. A ResultSet from
 * executeQuery keeps its statement open until closeRS, while execute closes its own. The max-based
 * helpers read the next free code of a table.
 */
package com.example.manasoftmobile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Connect {

    static Connection con = null;

    // The open connection, or a new one from the device's settings; null when it can't connect
    public static Connection Connect() {
        try {
            if (con != null && con.isValid(2)) return con;
        } catch (Exception e) {
        }
        return reconnect();
    }

    public static Connection reconnect() {
        try {
            // Any old connection is closed first and the field cleared, so a failure below returns
            // null rather than a dead connection.
            if (con != null) con.close();
        } catch (Exception e) {
        }
        con = null;
        String endereco = Prop.getIPProp("dbaddress");
        // Without a saved address, no attempt is made and null is returned.
        if (MU.isEmpty(endereco)) return null;
        try {
            DriverManager.setLoginTimeout(5);
            con = DriverManager.getConnection("jdbc:mariadb://" + endereco.trim() + ":" + Prop.getIPProp("dbport").trim()
                            + "/" + Prop.getIPProp("dbname").trim(),
                    Prop.getIPProp("dbuser"), AES.decryptcerto(Prop.getIPProp("dbpassword")));
        } catch (Exception e) {
            Logger.log(e);
            con = null;
        }
        return con;
    }

    // New SQL passes its values as parameters; SQL without them runs as it is written
    static Statement statement(String sql, Object... valores) throws SQLException {
        Connection c = Connect();
        if (c == null) throw new SQLException("Sem conexão");
        // With no values, the Statement is created empty and the SQL is handed over at execution,
        // so executeQuery and execute must branch the same way.
        if (valores.length == 0) return c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        PreparedStatement st = c.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // JDBC parameters are 1-based, so value i binds to placeholder i+1.
        for (int i = 0; i < valores.length; i++) st.setObject(i + 1, valores[i]);
        return st;
    }

    public static ResultSet executeQuery(String sql, Object... valores) throws SQLException {
        Statement st = statement(sql, valores);
        // The statement stays open with the ResultSet, and callers release both through closeRS.
        return valores.length == 0 ? st.executeQuery(sql) : ((PreparedStatement) st).executeQuery();
    }

    public static void execute(String sql, Object... valores) throws SQLException {
        try (Statement st = statement(sql, valores)) {
            if (valores.length == 0) st.execute(sql);
            else ((PreparedStatement) st).execute();
        }
    }

    /**
     * Each call starts its own thread, so two calls have no set order, and a failure is only
     * logged.
     */
    public static void executeAsync(String sql) {
        new Thread(() -> {
            try {
                execute(sql);
            } catch (Exception e) {
                Logger.log(e);
            }
        }).start();
    }

    public static void closeRS(ResultSet rs) {
        try {
            // Closing the statement also closes the ResultSet it produced. Any failure, including
            // a null rs, is ignored.
            rs.getStatement().close();
        } catch (Exception e) {
        }
    }

    static int max(String coluna, String tabela) {
        try {
            // coalesce makes an empty table give 0. For example, codes 3 and 7 give 7, so lastAdd
            // returns 8.
            ResultSet rs = executeQuery("select coalesce(max(" + coluna + "), 0) from " + tabela);
            int r = rs.next() ? rs.getInt(1) : 0;
            closeRS(rs);
            return r;
        } catch (Exception e) {
            Logger.log(e);
            return 0;
        }
    }

    public static int getLastCode(String tabela) {
        return max("codigo", tabela);
    }

    public static int getLastChave(String tabela) {
        return max("chave", tabela);
    }

    public static int lastAdd(String tabela) {
        return getLastCode(tabela) + 1;
    }

    public static int lastAddCh(String tabela) {
        return getLastChave(tabela) + 1;
    }

    public static boolean exists(String codigo, String tabela) {
        try {
            ResultSet rs = executeQuery("select codigo from " + tabela + " where codigo = ?", codigo);
            boolean r = rs.next();
            closeRS(rs);
            return r;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * True only when the server's blockdroid setting is exactly "true". A missing row or a failed
     * query gives false.
     */
    public static boolean blockDroid() {
        return Prop.isPropGlobal("blockdroid");
    }
}
