package com.example.manasoftmobile;

public class Version {

    public static String v = "1.0";

    // Tells the user when the server's setting mob_versao names another version
    public static void update() {
        String versao = Prop.getPropGlobal("mob_versao");
        if (!MU.isEmpty(versao) && !versao.equals(v)) {
            MU.showMessage("A versão " + versao + " está disponível. Esta é a v" + v + ".", "Atualização");
        }
    }
}
