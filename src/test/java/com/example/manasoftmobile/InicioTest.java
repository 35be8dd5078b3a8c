/*
 * Covers start-up and settings: which screen opens with and without saved connection data; the
 * server's mob_op, mob_versao and blockdroid settings; saving and reloading device settings;
 * sidebar navigation; and the AES and Prop edge cases. Each test starts from Base's clean database
 * and saved connection, so tests that need no connection delete the settings file themselves.
 */
package com.example.manasoftmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class InicioTest extends Base {

    static String mensagem() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Joins title and message with ": ", or gives null when no dialog was shown.
        return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    @Test
    public void semConexaoSalvaMostraBancoDeDados() {
        // Without the file there is no address, hence no connection, and the database screen opens
        // with empty fields.
        new File(MU.ipfilepath()).delete();
        iniciar();
        assertTrue(visivel(app.database));
        assertFalse(visivel(app.mesas));
        assertEquals("", ((EditText) app.findViewById(R.id.dbpassword)).getText().toString());
    }

    @Test
    public void conexaoSalvaAbreMesasOuComandaPeloMobOp() throws Exception {
        // mob_op 0 opens the tables screen and 1 the comanda screen; the second start rereads the
        // setting.
        sql("insert into prop values ('mob_op', '0')");
        iniciar();
        assertTrue(visivel(app.mesas));
        assertFalse(visivel(app.database));

        sql("update prop set valor = '1' where nome = 'mob_op'");
        iniciar();
        assertTrue(visivel(app.comanda));
        assertFalse(visivel(app.mesas));
    }

    @Test
    public void versaoDiferenteNoServidorAvisa() throws Exception {
        iniciar();
        // No mob_versao row means no warning. 9.9 differs from Version.v, so the restart shows a
        // dialog naming it.
        assertNull(mensagem());
        sql("insert into prop values ('mob_versao', '9.9')");
        iniciar();
        assertTrue(mensagem().contains("9.9"));
    }

    @Test
    public void conectarSalvaOsDadosECifraASenha() {
        new File(MU.ipfilepath()).delete();
        iniciar();
        ((EditText) app.findViewById(R.id.dbaddress)).setText(HOST);
        ((EditText) app.findViewById(R.id.dbport)).setText(PORT);
        ((EditText) app.findViewById(R.id.dbname)).setText(NAME);
        ((EditText) app.findViewById(R.id.dbuser)).setText(USER);
        ((EditText) app.findViewById(R.id.dbpassword)).setText(PASS);
        clicar(R.id.bt_connect);
        assertTrue(visivel(app.mesas));
        // The stored password is cipher text that decrypts back to the typed one.
        assertNotEquals(PASS, Prop.getIPProp("dbpassword"));
        assertEquals(PASS, AES.decryptcerto(Prop.getIPProp("dbpassword")));

        iniciar();
        assertTrue(visivel(app.comanda));
        clicar(R.id.open_sidebar);
        clicar(R.id.bt_database);
        assertEquals(HOST, ((EditText) app.findViewById(R.id.dbaddress)).getText().toString());
        // The database screen shows the saved data, with the password decrypted.
        assertEquals(PASS, ((EditText) app.findViewById(R.id.dbpassword)).getText().toString());
    }

    @Test
    public void dadosErradosMostramErroAoConectar() throws Exception {
        // Only the port is wrong, so connecting fails at start and again on the button.
        Prop.setIPProp("dbport", "1");
        iniciar();
        assertTrue(visivel(app.database));
        clicar(R.id.bt_connect);
        assertTrue(mensagem().startsWith("Erro ao conectar"));
        assertTrue(visivel(app.database));
        // After the failure, no connection is cached.
        assertNull(Connect.Connect());
    }

    @Test
    public void configuracoesSalvasNoAparelho() {
        iniciar();
        clicar(R.id.open_sidebar);
        clicar(R.id.bt_settings);
        assertTrue(visivel(app.settings));
        assertEquals("v" + Version.v, ((TextView) app.findViewById(R.id.txtver)).getText().toString());
        Spinner tipo = app.findViewById(R.id.st_tipogrupo);
        tipo.setSelection(2);
        EditText apelido = app.findViewById(R.id.tx_apelido);
        apelido.requestFocus();
        apelido.setText("Balcão 1");
        EditText vendedor = app.findViewById(R.id.tx_vendedor);
        vendedor.requestFocus();
        vendedor.setText("7");
        // Focus moves between the fields after each edit, and the looper idles before the file is
        // checked.
        apelido.requestFocus();
        esperar();
        assertEquals("2", Prop.getIPProp("tipogrupo"));
        assertEquals("Balcão 1", Prop.getIPProp("apelido"));
        assertEquals("7", Prop.getIPProp("vendedor"));

        iniciar();
        clicar(R.id.open_sidebar);
        clicar(R.id.bt_settings);
        // A new start restores the spinner and the seller from the device file.
        assertEquals(2, ((Spinner) app.findViewById(R.id.st_tipogrupo)).getSelectedItemPosition());
        assertEquals("7", ((EditText) app.findViewById(R.id.tx_vendedor)).getText().toString());
    }

    @Test
    public void barraLateralBotoesVoltarEInicio() throws Exception {
        // mob_op 0 shows the tables button and hides the comanda one; mob_vervendas true shows the
        // sales button.
        sql("insert into prop values ('mob_op', '0'), ('mob_vervendas', 'true')");
        iniciar();
        assertFalse(visivel(app.sidebar));
        clicar(R.id.open_sidebar);
        assertTrue(visivel(app.sidebar));
        assertTrue(visivel(app.findViewById(R.id.bt_mesas)));
        assertFalse(visivel(app.findViewById(R.id.bt_comanda)));
        assertTrue(visivel(app.findViewById(R.id.bt_vendas)));
        clicar(R.id.close_sidebar);
        assertFalse(visivel(app.sidebar));

        clicar(R.id.open_sidebar);
        clicar(R.id.bt_vendas);
        assertTrue(visivel(app.vendas));
        assertFalse(visivel(app.sidebar));
        clicar(R.id.open_sidebar);
        clicar(R.id.bt_settings);
        assertTrue(visivel(app.settings));
        // Back returns to the previous screen, sales, both from settings and from tables, while
        // home goes to tables, the mob_op 0 start screen.
        clicar(R.id.bt_goback);
        assertTrue(visivel(app.vendas));
        assertFalse(visivel(app.settings));
        clicar(R.id.open_sidebar);
        clicar(R.id.bt_mesas);
        assertTrue(visivel(app.mesas));
        clicar(R.id.bt_goback);
        assertTrue(visivel(app.vendas));
        clicar(R.id.bt_home);
        assertTrue(visivel(app.mesas));
        clicar(R.id.open_sidebar);
        clicar(R.id.close_sidebar2);
        assertFalse(visivel(app.sidebar));

        // The settings change without a restart, and the next sidebar opening follows them.
        sql("update prop set valor = '1' where nome = 'mob_op'", "update prop set valor = 'false' where nome = 'mob_vervendas'");
        clicar(R.id.open_sidebar);
        assertFalse(visivel(app.findViewById(R.id.bt_mesas)));
        assertTrue(visivel(app.findViewById(R.id.bt_comanda)));
        assertFalse(visivel(app.findViewById(R.id.bt_vendas)));
        clicar(R.id.bt_comanda);
        assertTrue(visivel(app.comanda));
    }

    @Test
    public void aparelhoBloqueadoAbreTelasVazias() throws Exception {
        // blockdroid true leaves the tables list empty although two rows exist; after it is set to
        // false and the app restarts, both are listed.
        sql("insert into prop values ('mob_op', '0'), ('blockdroid', 'true')", "insert into mesa values (1), (2)");
        iniciar();
        assertTrue(visivel(app.mesas));
        assertEquals(0, ((LinearLayout) app.findViewById(R.id.layout_mesas)).getChildCount());

        sql("update prop set valor = 'false' where nome = 'blockdroid'");
        iniciar();
        assertEquals(2, ((LinearLayout) app.findViewById(R.id.layout_mesas)).getChildCount());
    }

    @Test
    public void cifraDeIdaEVoltaETextoVazio() {
        assertEquals("", AES.encryptcerto(null));
        assertEquals("", AES.encryptcerto(""));
        assertEquals("", AES.decryptcerto(null));
        // Text that is not valid cipher text gives "" instead of an exception.
        assertEquals("", AES.decryptcerto("nao-e-cifra"));
        // The round trip keeps accented characters through UTF-8.
        assertEquals("sênha 123", AES.decryptcerto(AES.encryptcerto("sênha 123")));
    }

    @Test
    public void configuracoesAusentes() {
        // Missing device keys read null and missing server keys "".
        assertNull(Prop.getIPProp("naoexiste"));
        assertEquals("", Prop.getPropGlobal("naoexiste"));
        assertFalse(Prop.isPropGlobal("naoexiste"));
        new File(MU.ipfilepath()).delete();
        // With the file gone, reconnect returns null, and server reads then fail quietly to "".
        assertNull(Connect.reconnect());
        assertEquals("", Prop.getPropGlobal("mob_op"));
    }
}
