/*
 * Each test starts from an emptied schema and a settings file that points the app at that
 * database, with the password encrypted. The seeding and reading helpers open their own
 * short-lived JDBC connections, separate from the app's shared one in Connect. The UI helpers
 * drive MainActivity and idle the main looper after each action, so posted and delayed work runs
 * before assertions.
 */
package com.example.manasoftmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;

// Runs the app in Robolectric against the local MariaDB named by DB_HOST, DB_PORT, DB_NAME, DB_USER, DB_PASSWORD
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

    static String env(String nome, String padrao) {
        String v = System.getenv(nome);
        // An empty variable counts as unset.
        return v == null || v.isEmpty() ? padrao : v;
    }

    static final String HOST = env("DB_HOST", "127.0.0.1"), PORT = env("DB_PORT", "3306"),
            NAME = env("DB_NAME", "garcom"), USER = env("DB_USER", "garcom"), PASS = env("DB_PASSWORD", "garcom");

    MainActivity app;

    // The device's settings as the database screen saves them
    static void salvarConexao() {
        Prop.setIPProp("dbaddress", HOST);
        Prop.setIPProp("dbport", PORT);
        Prop.setIPProp("dbname", NAME);
        Prop.setIPProp("dbuser", USER);
        // The password is stored encrypted because Connect.reconnect decrypts dbpassword.
        Prop.setIPProp("dbpassword", AES.encryptcerto(PASS));
    }

    @Before
    public void limpar() throws Exception {
        MU.filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // With the file gone, reconnect closes the app's connection from the previous test and
        // leaves none, so the next Connect opens one from this test's settings.
        new File(MU.ipfilepath()).delete();
        Connect.reconnect();
        // The path is resolved against the working directory, so tests must run from the module
        // root.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), "UTF-8");
        try (Connection c = db(); Statement st = c.createStatement()) {
            // The schema is split on semicolons, and each non-blank piece runs as one statement.
            for (String s : schema.split(";")) if (!s.trim().isEmpty()) st.execute(s);
            // Every table in the test database is then truncated, so rows from earlier tests do
            // not carry over.
            ResultSet rs = c.getMetaData().getTables(NAME, null, "%", null);
            while (rs.next()) c.createStatement().execute("truncate table " + rs.getString("TABLE_NAME"));
        }
        // Saved last, after the app's connection was dropped.
        salvarConexao();
    }

    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + NAME, USER, PASS);
    }

    static void sql(String... comandos) throws Exception {
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String s : comandos) st.execute(s);
        }
    }

    static String valor(String consulta) throws Exception {
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(consulta)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    // What a query gives once the app's background writes have landed (up to 5 s)
    static String aguardar(String consulta, String esperado) throws Exception {
        String v = valor(consulta);
        // Polls up to 50 times, 100 ms apart, about 5 s. The last value is returned even if it
        // never matched, so the assertion shows what was found.
        for (int i = 0; i < 50 && !esperado.equals(v); i++) {
            Thread.sleep(100);
            v = valor(consulta);
        }
        return v;
    }

    static void esperar() {
        // Advances the main looper by 2 s of virtual time, running tasks posted with up to that
        // delay, such as RunTimer's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    MainActivity iniciar() {
        // setup takes the activity through its start-up lifecycle before the first idle.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar();
        return app;
    }

    static boolean visivel(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    void clicar(int id) {
        app.findViewById(id).performClick();
        esperar();
    }

    static final String PRODUTOS = "insert into produto(codigo, nome, descricao, preco, ean, grupo, keywords, estoque) values"
            + " (1, 'Cerveja', 'long neck', 8, '111', 1, 'gelada,alcool', 100), (2, 'Suco', '', 6, null, 1, 'gelada', 100),"
            + " (3, 'X-Burguer', 'pão e carne', 20, '789', 2, null, 100)";

    // A sale of comanda 5 with two Cervejas, opened from the comanda screen
    View abrirVendaComItem() throws Exception {
        // mob_op 1 makes the app start on the comanda screen, as InicioTest checks.
        sql("insert into prop values ('mob_op', '1')", PRODUTOS,
                "insert into venda(codigo, data, comanda) values (10, curdate(), 5)",
                "insert into vendaproduto(chave, codigo, venda, produto, nome, preco, quantidade, total) values (1, 1, 10, 1, 'Cerveja', 8, 2, 16)");
        iniciar();
        ((EditText) app.findViewById(R.id.tx_comanda)).setText("5");
        clicar(R.id.bt_goto_comanda);
        // Row 0 of the product list is the Cerveja item, with quantity 2 and total 16.
        return item(0);
    }

    View item(int i) {
        return ((LinearLayout) app.findViewById(R.id.lt_produtos)).getChildAt(i);
    }

    String texto(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    LinearLayout lista(int id) {
        return app.findViewById(id);
    }

    static void senha(String senha) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Asserts that the dialog's field masks its text before typing into it.
        assertTrue(((EditText) shadowOf(d).getView()).getTransformationMethod() instanceof PasswordTransformationMethod);
        ((EditText) shadowOf(d).getView()).setText(senha);
        // Confirms, then idles so the dialog's action runs.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
    }
}
