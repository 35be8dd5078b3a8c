/*
 * Runs a touch point-of-sale screen flow for tables (mesa), comandas and open sales, against a
 * database reached through Connect. Every screen is inflated once, added hidden to one container,
 * and shown by gotoView, which fades all children out and slides one in. Each goto or show method
 * pushes a name onto breadcrumbs, and goBack replays that list. Picking a table or comanda either
 * loads its latest unfinished sale or creates one; showVendaProduto then renders that sale's
 * items, and their quantity and note edits are written back through the item models. The methods
 * share state held in fields: vendamodel, codvenda, insertbefore, the group and tag filter, the
 * search text and the block flag. onCreate must add the views and store the contexts before any
 * navigation runs.
 */
package com.example.manasoftmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.example.manasoftmobile.models.Printer;
import com.example.manasoftmobile.models.VendaProduto_Model;
import com.example.manasoftmobile.models.Venda_Model;
import com.google.android.material.navigation.NavigationView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the navigation and sale-editing state that all the click, text and focus handlers share.
 * Only one activity instance drives these views, so handlers read and write fields rather than
 * pass values.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Screen names in visit order, appended through add_breadcrumb. goBack removes the current
     * name and the previous one, because the goto method it then calls pushes that previous name
     * again.
     */
    ArrayList<String> breadcrumbs = new ArrayList<>();


    /**
     * Set by clearGroups while it empties the search box in code. While it is true, an empty
     * search does not take the navigation branch of the search watcher.
     */
    boolean loadingprod = false;


    /**
     * Screen views inflated once in onCreate and reused; setupViews adds each of them to
     * container.
     */
    View vendas;

    View comanda;
    Date dateFrom;
    Date dateTo;
    LinearLayout container;
    FrameLayout back_button_holder;
    View mesas;
    View venda;
    View add_produtos;
    View settings;
    View database;
    View div_comanda;
    NavigationView sidebar;

    /**
     * Result of Connect.blockDroid after a successful connection. When true, the navigation
     * methods still show their screen but return before loading data or wiring its buttons.
     */
    boolean block = false;
    /**
     * Product result set currently open; it is closed before every requery, so only one is held at
     * a time.
     */
    ResultSet rsprodutos = null;
    ResultSet rsprodsearch = null;
    /**
     * Position in the current sale's item list before which the next chosen product is inserted;
     * -1 means append. The row insert buttons set it, and the main add button resets it.
     */
    int insertbefore = -1;
    /**
     * Code of the sale being edited; loadVenda does nothing while it is -1.
     */
    public int codvenda = -1;
    Venda_Model vendamodel = new Venda_Model();
    /**
     * Product filter used by showProdutos; a non-empty selected_tag takes precedence over
     * selected_grupo. Each group or tag button clears the other field.
     */
    int selected_grupo = -1;
    String selected_tag = "";
    /**
     * Comanda numbers typed on the split screen; DivComanda.confirm receives them.
     */
    ArrayList<Integer> div_comandas = new ArrayList<>();
    String prodsearch = "";

    /**
     * Row positions selected for printing, kept as strings. Because of this, remove(""+i) removes
     * by value, where remove(int) would remove by index.
     */
    ArrayList<String> selectedItems =new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets database and network calls run on the main thread, which is where every query in
        // this activity is issued, straight from click and text handlers.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // EdgeToEdge draws behind the system bars, so the container is padded by their insets to
        // keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The activity is handed to Printer and the shared statics here, before setupSideBar or
        // any button listener exists to use them.
        Printer.setContext(this);
        MU.context = this;
        RunTimer.setupTimer();


        sidebar = findViewById(R.id.sidebar);

        back_button_holder = findViewById(R.id.back_button_holder);

        container = findViewById(R.id.main_container);

        // attachToRoot is false because setupViews adds each screen itself. Passing container
        // still lets the inflater build layout params that fit a LinearLayout.
        vendas = getLayoutInflater().inflate(R.layout.vendas, container, false);


         comanda = getLayoutInflater().inflate(R.layout.comanda, container, false);

        mesas = getLayoutInflater().inflate(R.layout.mesas, container, false);

        venda = getLayoutInflater().inflate(R.layout.venda, container, false);

        add_produtos = getLayoutInflater().inflate(R.layout.add_produtos, container, false);

        settings = getLayoutInflater().inflate(R.layout.settings, container, false);

        database = getLayoutInflater().inflate(R.layout.database, container, false);

        div_comanda = getLayoutInflater().inflate(R.layout.div_comanda, container, false);


        ImageButton bt_add = venda.findViewById(R.id.bt_add);
        bt_add.setOnClickListener(view -> {

            // Resets any pending insert position, so the product picked next is appended instead
            // of being inserted before a row chosen earlier.
            insertbefore = -1;

            gotoAddProduto();
        });


        final ImageButton bt_print = venda.findViewById(R.id.bt_print);
        bt_print.setOnClickListener(view ->{

            // Runs after a partial print: it empties the selection and repaints the rows without
            // highlight.
            Runnable r= new Runnable() {
                @Override
                public void run() {

                    selectedItems = new ArrayList<>();

                    showSelectedItems();
                }
            };

            // With rows selected (by long-press), only those positions are sent to
            // pickPrintSelected. Otherwise the whole sale is printed by its code.
            if (selectedItems.size()>0){

                Printer.loadPrinters(true);

                Printer.pickPrintSelected(""+vendamodel.getCodigo(), selectedItems, r );
            }else{

                Printer.loadPrinters(false);

                Printer.pickPrint(""+vendamodel.getCodigo());
            }

        });



        EditText tx_prod_search = add_produtos.findViewById(R.id.tx_prod_search);
        tx_prod_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty search lists the matching products. When the box is emptied by the
                // user, the screen goes back to the listing on top of breadcrumbs. For example,
                // with [mesas, vendaproduto, addproduto], gotoAddProduto pushes a second
                // addproduto, and the following remove takes it off again. An empty breadcrumbs
                // list makes get(-1) throw, and the catch falls back to gotoAddProduto.
                prodsearch = tx_prod_search.getText().toString();
                if ((prodsearch.equals("")) & !loadingprod) {
                    try {
                        switch (breadcrumbs.get(breadcrumbs.size() - 1)) {
                            case "addproduto":
                                gotoAddProduto();
                                breadcrumbs.remove(breadcrumbs.size()-1);
                                break;
                            case "produtos":
                                showProdutos();
                                break;
                        }
                    } catch (Exception ex) {
                        gotoAddProduto();
                    }
                } else {
                    showProdutos();
                }
            }
        });



        // The files directory and the current activity are stored in statics. A failure is only
        // printed, and startup goes on.
        try {
            MU.filesDir = this.getFilesDir();
            MU.cur_activity = this;
        }
        catch (Exception ee){
            ee.printStackTrace();
        }



        // The sidebar listeners and the hidden screens must exist before the navigation below,
        // because gotoView animates container's children.
        setupSideBar();
        setupViews();

        try {

            // A connection decides the first screen: global mob_op "0" opens tables, any other
            // value opens comandas. No connection, or an exception from any step, opens the
            // database settings instead.
            if (Connect.Connect()!=null){

                block = Connect.blockDroid();


                if (Prop.getPropGlobal("mob_op").equals("0")){
                    gotoMesas();
                }else{
                    gotoComanda();
                }

            }else{
                gotoDatabase();
            }

        }catch (Exception e){

            gotoDatabase();
        }


        Version.update();

    }

    /**
     * Adds every screen to container exactly once, all hidden. Later navigation only toggles
     * visibility and never adds or removes these views.
     */
    public void setupViews(){


        container.addView(venda);
        venda.setVisibility(View.GONE);

        container.addView(vendas);
        vendas.setVisibility(View.GONE);


        container.addView(mesas);
        mesas.setVisibility(View.GONE);

        container.addView(database);
        database.setVisibility(View.GONE);

        container.addView(settings);
        settings.setVisibility(View.GONE);

        container.addView(add_produtos);
        add_produtos.setVisibility(View.GONE);

        container.addView(comanda);
        comanda.setVisibility(View.GONE);

        container.addView(div_comanda);
        div_comanda.setVisibility(View.GONE);


    }

    /**
     * The oldest entry is dropped only once the list holds more than 30 entries, so it never grows
     * past 31. For example, at 31 entries one is removed and one is added, which leaves 31.
     */
    public void add_breadcrumb(String view){
        if (breadcrumbs.size()>30){
            breadcrumbs.remove(0);
        }
        breadcrumbs.add(view);
    }

    /**
     * Example: [mesas, vendaproduto, addproduto] drops addproduto, reads vendaproduto and drops it
     * too. showVendaProduto then pushes it back, giving [mesas, vendaproduto]. With fewer than two
     * entries, get(-1) throws and the empty catch leaves the screen unchanged. A divcomanda entry
     * returns to the sale, not to the split screen.
     */
    public void goBack() {
        try {
            Logger.print(breadcrumbs);
            breadcrumbs.remove(breadcrumbs.size() - 1);
            String goto_view;
            goto_view = breadcrumbs.get(breadcrumbs.size() - 1);
            breadcrumbs.remove(breadcrumbs.size() - 1);

            switch (goto_view) {
                case "settings":
                    gotoSettings();
                    break;
                case "database":
                    gotoDatabase();
                    break;
                case "vendaproduto":
                    showVendaProduto();
                    break;
                case "divcomanda":
                    showVendaProduto();
                    break;
                case "addproduto":
                    gotoAddProduto();
                    break;
                case "venda":
                    loadVenda();
                    break;
                case "produtos":
                    gotoProdutos();
                    break;
                case "mesas":
                    gotoMesas();
                    break;
                case "comanda":
                    gotoComanda();
                    break;

                case "vendas":
                    gotoVendas();
                    break;
            }
        }catch (Exception ex){

        }

    }

    /**
     * Reloads vendamodel from the database by codvenda, then renders it. A load failure is logged
     * and leaves the current screen in place.
     */
    public void loadVenda(){

        Logger.print("loadVenda: "+codvenda);
        if (codvenda>-1){
            try{
                vendamodel.load(codvenda);
                showVendaProduto();
            }catch (Exception e){
                Logger.print(e);
            }
        }
    }


    /**
     * Each visit replaces both click listeners. The typed number must parse as an int; otherwise
     * NumberFormatException is only logged. Type 1 forces comanda mode whatever mob_op says.
     */
    public void gotoComanda(){

        add_breadcrumb("comanda");

        gotoView(comanda);

        if (block) return;

        final Button bt_goto_comanda =  comanda.findViewById(R.id.bt_goto_comanda);
        bt_goto_comanda.setOnClickListener(view -> {
            try{
                // Opens the latest unfinished sale for this comanda number, or creates a new one
                // when there is none.
                gotoMesaComanda(Integer.parseInt(
                        ((EditText)comanda.findViewById(R.id.tx_comanda)).
                        getText().toString()
                ), 1);

            }catch (Exception e){
                Logger.print(e);
            }
        });

        final ImageButton bt_new_comanda = comanda.findViewById(R.id.bt_new_comanda);
        bt_new_comanda.setOnClickListener(view ->{

            try{
                // Always creates a new sale for the typed comanda number, even if an open one
                // exists.
                newMesaComanda(Integer.parseInt(
                        ((EditText)comanda.findViewById(R.id.tx_comanda)).
                                getText().toString()
                ), 1);

            }catch (Exception e){
                Logger.print(e);
            }

        });

    }


    /**
     * Shows the group and tag picker. tipogrupo "0" (also the value used when it is missing) lists
     * groups, "1" lists tags, and any other value, such as "2", lists both, groups first.
     */
    public void gotoAddProduto(){

        add_breadcrumb("addproduto");

        gotoView(add_produtos);

        if (block) return;

        try{
            // Closes the previous product result set before opening one over all products.
            Connect.closeRS(rsprodutos);
            rsprodutos = Connect.executeQuery("select * from produto");
        }catch (Exception e ){
            Logger.log(e);
        }

        String tp_grupo = "0";

        try{
            tp_grupo = Prop.getIPProp("tipogrupo");

            if (tp_grupo==null){
                tp_grupo = "0";
            }
        }catch (Exception e){

        }
        try {

            clearGroups();

            if (tp_grupo.equals("0")){
                addGrupos();
            } else
                if (tp_grupo.equals("1")){
                    addTags();
                }
            else {
                addGrupos();
                addTags();
            }


        }catch(Exception e){
            Logger.print(e);
        }

    }

    /**
     * Empties the search box with loadingprod raised, resets prodsearch and removes every button.
     * The removeAllViews comes last, so it also clears anything the text watcher listed during
     * setText.
     */
    public void clearGroups(){
        LinearLayout lt_container = add_produtos.findViewById(R.id.lt_container);

        try {
            loadingprod = true;
            ((EditText) add_produtos.findViewById(R.id.tx_prod_search)).setText("");
            loadingprod = false;
        }catch (Exception e){}

        prodsearch = "";

        lt_container.removeAllViews();

    }

    /**
     * Adds one full-width button per product group, sorted by name. Each lambda keeps its row's
     * codigo, because the result set moves on before any click. An exception stops the loop
     * silently and keeps the buttons added so far.
     */
    public void addGrupos(){
        try {

        ResultSet rs = Connect.executeQuery("select * from grupoproduto order by nome");

        LinearLayout lt_container = add_produtos.findViewById(R.id.lt_container);

            while (rs.next()) {

            Button button = new Button(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // Width
                    ViewGroup.LayoutParams.WRAP_CONTENT // Height
            ));
            button.setText(rs.getString("nome"));

            int codigo = rs.getInt("codigo");

            button.setOnClickListener(view -> {

                try {

                    // A group choice cancels any tag filter, so showProdutos filters on grupo.
                    selected_grupo = codigo;
                    selected_tag = "";

                } catch (Exception e) {
                    Logger.print(e);
                }

                gotoProdutos();

            });

            lt_container.addView(button);

        }
            Connect.closeRS(rs);
        }catch (Exception e ){

        }
    }


    /**
     * Adds one button per keyword returned by Venda_Model.getAllKeywords. Clicking one sets the
     * tag filter and clears the group to -1.
     */
    public void addTags(){
        try {

            ArrayList<String> keywords = Venda_Model.getAllKeywords();

            LinearLayout lt_container = add_produtos.findViewById(R.id.lt_container);

            for (int i = 0; i < keywords.size(); i++) {

                Button button = new Button(this);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, // Width
                        ViewGroup.LayoutParams.WRAP_CONTENT // Height
                ));
                button.setText(keywords.get(i));

                String keyword = keywords.get(i);

                button.setOnClickListener(view -> {

                    try {

                        selected_grupo = -1;
                        selected_tag = keyword;

                    } catch (Exception e) {
                        Logger.print(e);
                    }

                    gotoProdutos();

                });

                lt_container.addView(button);
            }

        }catch (Exception e ){

        }
    }


    /**
     * The target screen is faded along with every other child. The slide-in started right after
     * replaces its fade animation.
     */
    public void gotoView(View view){

        removeViewsWithAnimation(container);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
    }


    /**
     * Hides each child only in onAnimationEnd, so outgoing screens stay visible while they fade.
     * Each child gets its own Animation instance, because each listener must hide its own view.
     */
    void removeViewsWithAnimation(LinearLayout linearLayout) {
        // Iterate through the views within the LinearLayout
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);

            // Apply fade-out animation to the current view
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hide the view once the animation ends
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            // Start the fade-out animation
            view.startAnimation(fadeOut);
        }
    }


    // Escapes backslashes and quotes so text can be placed inside SQL string literals
    private static String escapeSql(String text){
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, a'b becomes a\'b, and a\b becomes a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Lists products as buttons, either by the current filter or by the search text.
     */
    public void showProdutos(){

        try {

            // Example: group 3 gives " grupo = 3 ", and tag bebida gives " keywords like
            // '%bebida%' " instead.
            String group_sql = " grupo = "+selected_grupo+" ";

            if (!selected_tag.equals(""))
                group_sql = " keywords like '%"+escapeSql(selected_tag)+"%' ";

            String search = escapeSql(prodsearch);

            // An empty search filters by group or tag, ordered by name. Otherwise UNION merges
            // several matches: an exact codigo, a nome containing the words in order (spaces
            // become %, so "coca lata" matches "%coca%lata%"), a descricao containing the text,
            // and an exact ean. UNION also drops duplicate rows.
            String sql = prodsearch.equals("")?
                    "select * from produto where "+group_sql+" order by nome":
                    "select * from produto where codigo like '"+search+"' " +
                            " union select * from produto where nome like \"%"+search.replace(" ", "%")+"%\" " +
                            " or descricao like \"%"+search+"%\" "+
                            "union select * from produto where ean like '"+search+"'";

            Connect.closeRS(rsprodutos);
            rsprodutos = Connect.executeQuery(sql);

            LinearLayout lt_container = add_produtos.findViewById(R.id.lt_container);

            lt_container.removeAllViews();

            // Rewinds the cursor so the loop starts at the first row.
            rsprodutos.beforeFirst();

            while (rsprodutos.next()) {

                // Create a new Button for the product
                Button button = new Button(this);
                button.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, // Width
                        ViewGroup.LayoutParams.WRAP_CONTENT // Height
                ));
                button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                // The row's values are copied into locals so the click lambda keeps them after the
                // cursor moves.
                String nome = rsprodutos.getString("nome");
                String preco = rsprodutos.getString("preco");
                String codigo =rsprodutos.getString("codigo");

                button.setText(nome+" - R$ "+ MU.format(2, preco));

                // Set click listener for the button
                button.setOnClickListener(v -> {

                    try {

                    ArrayList<VendaProduto_Model> vpms = vendamodel.getVendaproduto();

                    // Builds a new sale item with quantity 1 from the product code, linked to the
                    // current sale.
                    VendaProduto_Model vpm = new VendaProduto_Model();
                    vpm.loadProduto(Integer.parseInt(codigo));
                    vpm.setVenda(codvenda);
                    vpm.setParent(vendamodel);
                    vpm.setQuantidade(1);
                    vpm.setNome(nome);
                    vpm.setPreco(preco);

                    // Insert mode: the new item takes the code of the row it goes before. That row
                    // and every later row are renumbered upward from Connect.getLastCode. Example:
                    // codes 10, 11, 12 with insertbefore 1 and a last code of 12 give 10, new 11,
                    // 13, 14, so codes still increase in list order. insertbefore is not reset
                    // here.
                    if (insertbefore!=-1){
                        vpm.setCodigo(vpms.get(insertbefore).getCodigo());
                        int codigoincrement = Connect.getLastCode("vendaproduto");
                        for (int i = insertbefore; i < vpms.size(); i++) {
                            codigoincrement++;
                            Connect.execute("update vendaproduto set codigo = "+codigoincrement+" where chave = "+vpms.get(i).getChave());
                            vpms.get(i).setCodigo(codigoincrement);

                        }

                        vpms.add(insertbefore, vpm);

                    }else{
                        vendamodel.addVendaproduto(vpm);
                    }

                    // Saved only after the list and codes are settled; the sale is then redrawn
                    // and its total updated.
                    vpm.save();

                        showVendaProduto();
                        vendamodel.updateTotal();
                    }catch (Exception e){
                        Logger.print(e);
                    }
                });

                // Add the Button to the container
                lt_container.addView(button);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Row views for the sale's items, index-aligned with vendaproduto and showobs; all three are
     * rebuilt on every showVendaProduto.
     */
    ArrayList<View> produtos = new ArrayList<>();
    /**
     * Whether each row's notes panel and insert button are currently expanded.
     */
    ArrayList<Boolean> showobs;

    /**
     * Sizes that growVertical and growHorizontal expand to; showVendaProduto starts both at 0.
     */
    int obsheight =169;

    int insertwidth =100;

    /**
     * Collapses every expanded row except the given index, so at most one row stays open. Rows
     * that are already collapsed are not animated, but their flag is still set to false.
     */
    public void shrinkOthers(int except){

        for (int i=0; i<produtos.size();i++){

             if (i!=except){
                 LinearLayout lay_obs = produtos.get(i).findViewById(R.id.lay_observacoes);
                 ImageButton bt_insert = produtos.get(i).findViewById(R.id.bt_insert);

                 if (showobs.get(i)){
                     MU.shrinkVertical(lay_obs, null);
                     MU.shrinkHorizontal(bt_insert, null);
                 }
                 showobs.set(i, false);

             }

        }

    }

    /**
     * Split screen for one item. The comanda list is emptied on every visit, and both buttons get
     * new listeners.
     */
    public void gotoDivComanda(final VendaProduto_Model vpm, final Venda_Model vm){

        Logger.log("Div Comanda "+vm.getComanda()+", "+vpm.getNome());
        add_breadcrumb("divcomanda");
        gotoView(div_comanda);

        if (block){
            Logger.log("Block returning");
            return;
        }

        div_comandas = new ArrayList<>();

        EditText editTextContent = div_comanda.findViewById(R.id.tx_add_div);

        ImageButton bt_add_div = div_comanda.findViewById(R.id.bt_add_div);
        bt_add_div.setOnClickListener(view ->{

                // Input that is not an int is dropped with a stack trace. The field is cleared and
                // the list redrawn either way.
                try{
                    div_comandas.add(Integer.parseInt(editTextContent.getText().toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                editTextContent.setText("");
                Logger.log(div_comandas);
                showDivItems();
            });

        Button bt_div_confirm = div_comanda.findViewById(R.id.bt_div_confirm);
        bt_div_confirm.setOnClickListener(view ->{

            // Passes the item, its sale and the typed comandas on, then reloads the current sale
            // and shows it again.
            DivComanda.confirm(vpm, vm, div_comandas);

            vendamodel.reload();

            showVendaProduto();
        });

        showDivItems();
    }

    /**
     * Redraws one row per collected comanda number.
     */
    public void showDivItems(){
        LinearLayout lt_div =  div_comanda.findViewById(R.id.lt_div);
        lt_div.removeAllViews();
        for (int i = 0; i < div_comandas.size(); i++) {


            View divitem = getLayoutInflater().inflate(R.layout.div_item, container, false);

            TextView tx_div_item = divitem.findViewById(R.id.tx_div_item);
            ImageButton bt_del_div = divitem.findViewById(R.id.bt_del_div);

            tx_div_item.setText(" Comanda "+div_comandas.get(i));

            final int fi = i;
            bt_del_div.setOnClickListener(v ->{


                // With an int argument, ArrayList<Integer>.remove removes by index. Later entries
                // shift down, so the list is redrawn at once to rebuild the captured indices.
                div_comandas.remove(fi);
                showDivItems();



            });

            lt_div.addView(divitem);
        }
    }


    /**
     * Lists the selected group or tag. prodsearch is cleared, but the text in the search box is
     * not.
     */
    public void gotoProdutos(){

        add_breadcrumb("produtos");

        gotoView(add_produtos);

        if (block) return;

        prodsearch = "";

        showProdutos();
    }

    /**
     * A row is highlighted when its index, as a string, is in selectedItems; the other rows get a
     * color with alpha 0, which is fully transparent.
     */
    public void showSelectedItems(){
        for (int i = 0; i < produtos.size(); i++) {


            if (selectedItems.contains(""+i)){
                produtos.get(i).findViewById(R.id.prod_holder).setBackgroundColor(0xFF3D77F9);
            }else{
                produtos.get(i).findViewById(R.id.prod_holder).setBackgroundColor(0x00FFFFFF);
            }

        }
    }


    /**
     * Receives the typed text only when OK is pressed; Cancel closes the dialog without calling
     * it.
     */
    public interface TextInputCallback {
        void onTextEntered(String text);
    }

    public void showPasswordDialog(String title, String message, final TextInputCallback callback) {
        showTextInputDialog(title, message, callback, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public void showTextInputDialog(String title, String message, final TextInputCallback callback) {
        showTextInputDialog(title, message, callback, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * The input type decides whether the text is masked; the password variant passes the password
     * flag.
     */
    public void showTextInputDialog(String title, String message, final TextInputCallback callback, int inputType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MU.context);
        builder.setTitle(title);
        builder.setMessage(message);


        final EditText input = new EditText(MU.context);
        input.setInputType(inputType);
        builder.setView(input);


        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Call the callback with the entered text
                String enteredText = input.getText().toString();
                callback.onTextEntered(enteredText);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Checks the typed text against every entry in the global mobilepasswords JSON array. Each
     * droidpass is decrypted and compared, and the first match records droidpassname in
     * MU.lastPassName and returns true. An empty property becomes "[]", so nothing matches. A
     * parse or decrypt exception is logged and gives false.
     */
    public boolean verifyMobilePassword(String senha){

        try {

            String mobpass = Prop.getPropGlobal("mobilepasswords");

            Logger.log("mobpass::");

            if (MU.isEmpty(mobpass))
                mobpass="[]";

            JSONArray jarray = new JSONArray(mobpass);

            for (int i = 0; i < jarray.length(); i++) {

                JSONObject jobj = jarray.getJSONObject(i);

                if (AES.decryptcerto(jobj.getString("droidpass")).equals(senha)){
                    MU.lastPassName = jobj.getString("droidpassname");

                    return true;
                }
            }

        } catch (Exception e) {
            Logger.log(e);
        }

        return false;

    }

    /**
     * Removes an item. When senhamobdel is on, the deletion happens only after a correct password
     * from the dialog; a wrong one puts the stored quantity back into the box.
     */
    public void deleteProd(final int pos){

        if(Prop.isPropGlobal("senhamobdel")){

            showPasswordDialog("Senha", "Insira sua senha",
                    new TextInputCallback(){
                        @Override
                        public void onTextEntered(String enteredText) {

                            if (verifyMobilePassword(enteredText)) {


                                vendaproduto.get(pos).delete();

                                vendaproduto.remove(pos);

                                showVendaProduto();

                                // Drops the vendaproduto entry that showVendaProduto just pushed,
                                // so redrawing the same sale does not stack history.
                                breadcrumbs.remove(breadcrumbs.size()-1);

                            }else{
                                ((EditText) produtos.get(pos).findViewById(R.id.quant)).setText(""+vendaproduto.get(pos).getQuantidade());
                            }

                        }
                    }
            );

        }else{

            vendaproduto.get(pos).delete();

            vendaproduto.remove(pos);

            showVendaProduto();

            breadcrumbs.remove(breadcrumbs.size()-1);

        }

        ((TextView) venda.findViewById(R.id.tx_total)).setText("R$ "+MU.format(2, vendamodel.getTotal()));
        vendamodel.updateTotal();

    }

    /**
     * Raising a quantity needs no password. lastPassName is cleared first, then the new quantity
     * is saved.
     */
    public void addProd(final int pos, final Double viewquant){

        MU.lastPassName = "";

        vendaproduto.get(pos).setQuantidade(viewquant);

        vendaproduto.get(pos).save();

        vendamodel.getXmlSimple();

        ((EditText) produtos.get(pos).findViewById(R.id.quant)).setText(""+vendaproduto.get(pos).getQuantidade());

        ((TextView) venda.findViewById(R.id.tx_total)).setText("R$ "+MU.format(2, vendamodel.getTotal()));

        vendamodel.updateTotal();

    }

    /**
     * Lowers a quantity to viewquant. When senhamobsub is on, this happens only after a correct
     * password; a wrong one restores the shown quantity.
     */
    public void subProd(final int pos, final Double viewquant){

        if(Prop.isPropGlobal("senhamobsub")){

            showPasswordDialog("Senha", "Insira sua senha",
                    new TextInputCallback(){
                        @Override
                        public void onTextEntered(String enteredText) {

                            if (verifyMobilePassword(enteredText)) {



                                vendaproduto.get(pos).setQuantidade(viewquant);

                                ((EditText) produtos.get(pos).findViewById(R.id.quant)).setText(""+vendaproduto.get(pos).getQuantidade());

                                vendaproduto.get(pos).save();

                                vendamodel.getXmlSimple();

                            }else{
                                ((EditText) produtos.get(pos).findViewById(R.id.quant)).setText(""+vendaproduto.get(pos).getQuantidade());
                            }

                        }
                    }
            );

        }else{



            vendaproduto .get(pos).setQuantidade(viewquant);

            ((EditText) produtos.get(pos).findViewById(R.id.quant)).setText(""+vendaproduto.get(pos).getQuantidade());

            vendaproduto.get(pos).save();

            vendamodel.getXmlSimple();
        }

        ((TextView) venda.findViewById(R.id.tx_total)).setText("R$ "+MU.format(2, vendamodel.getTotal()));

        vendamodel.updateTotal();

    }

    /**
     * The current sale's item list, taken from vendamodel in showVendaProduto; row indices in
     * produtos refer to it.
     */
    ArrayList<VendaProduto_Model> vendaproduto;
    /**
     * The sale-notes watcher currently attached; it is kept so the next render can detach it.
     */
    TextWatcher obsWatcher;
    LinearLayout lt_produtos;
    /**
     * The mode the home button last chose: 0 for tables, 1 for comandas. It is used when mob_op is
     * neither "0" nor "1".
     */
    int lastType = 0;

    /**
     * Rebuilds the whole sale screen from vendamodel: the heading, the notes, one row per item,
     * and the total.
     */
    public void showVendaProduto(){

        Logger.print("showVendaProduto");
        add_breadcrumb("vendaproduto");

        gotoView(venda);

        if (block) return;

        lt_produtos = venda.findViewById(R.id.lt_produtos);

        lt_produtos.removeAllViews();

        TextView label_venda  =  venda.findViewById(R.id.label_venda);

        // Example: mesa 5 with comanda 0 gives " Mesa 5"; mesa 0 with comanda 7 gives " Comanda
        // 7". When both are 0, the sale code stands alone.
        String identifica = (vendamodel.getMesa()!=0)? " Mesa "+vendamodel.getMesa():"";

        identifica =  identifica + ((vendamodel.getComanda()!=0)? " Comanda "+vendamodel.getComanda():"");

        identifica = identifica +((vendamodel.getMesa()==0 && vendamodel.getComanda()==0)? ""+vendamodel.getCodigo():"");

        label_venda.setText(identifica);

        EditText tx_obs = venda.findViewById(R.id.tx_obs);
        // The old watcher is removed before setText, so loading the notes does not schedule a save
        // and only one watcher is ever attached.
        tx_obs.removeTextChangedListener(obsWatcher);
        tx_obs.setText(vendamodel.getObservacoes());
        tx_obs.addTextChangedListener(obsWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                vendamodel.setObservacoes(tx_obs.getText().toString());

                // Each edit stores the notes in the model at once and hands the save to RunTimer
                // under the key vendaobs with 1500 ms.
                RunTimer.setTimer("vendaobs", 1500, new Runnable() {
                    @Override
                    public void run() {
                        vendamodel.save();
                    }
                });

            }
        });

        // Losing focus saves the notes immediately, without waiting for the timer.
        tx_obs.setOnFocusChangeListener((view, hasFocus) -> {

            if (!hasFocus) {
                vendamodel.setObservacoes(tx_obs.getText().toString());
                vendamodel.save();
            }

        });


        vendaproduto  = vendamodel.getVendaproduto();

        produtos = new ArrayList<>();

        showobs  = new ArrayList<>();

        // The selection is cleared because its indices refer to the rows of the previous render.
        selectedItems = new ArrayList<>();

        showSelectedItems();

        for (int i = 0; i < vendaproduto.size(); i++) {

            View produtoitem = getLayoutInflater().inflate(R.layout.produto_item, container, false);

            produtos.add(produtoitem);

            showobs.add(false);


            ImageButton bt_add = produtoitem.findViewById(R.id.add);

            ImageButton bt_del = produtoitem.findViewById(R.id.del);

            EditText quant = produtoitem.findViewById(R.id.quant);

            TextView descricao = produtoitem.findViewById(R.id.descricao);

            ImageButton bt_insert =  produtoitem.findViewById(R.id.bt_insert);
            // Each row captures both its index fi and its item vpm. Later callbacks compare the
            // two, so rows left over from an older render can be recognized.
            final int fi = i;
            final VendaProduto_Model vpm = vendaproduto.get(i);
            bt_insert.setOnClickListener(v -> {
                insertbefore = fi;
                gotoAddProduto();
            });



            descricao.setText(vendaproduto.get(i).getNome());

            LinearLayout lay_observacoes = produtoitem.findViewById(R.id.lay_observacoes);

            // Rows start collapsed: the notes panel has height 0 and the insert button width 0,
            // until a tap grows them.
            ViewGroup.LayoutParams params2 = lay_observacoes.getLayoutParams();
            params2.height = 0;
            // Start with the insert button collapsed
            ViewGroup.LayoutParams params = bt_insert.getLayoutParams();
            params.width = 0;

            descricao.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Logger.log("Long clicked");

                    // A long-press starts selection only when nothing is selected yet; after that,
                    // plain taps add or remove rows.
                    if (selectedItems.size()>0){
                        return true;
                    }


                    selectedItems.add(""+fi);

                    showSelectedItems();



                    return true; // Return true if you handled the long click event
                }
            });

            descricao.setOnClickListener( v -> {

                if (selectedItems.size()>0){
                    if (selectedItems.contains(""+fi)){
                        selectedItems.remove(""+fi);
                    }else{
                        selectedItems.add(""+fi);
                    }
                    showSelectedItems();
                }else{



                     // With no selection, a tap toggles this row's notes and insert button, after
                     // collapsing every other row.
                     shrinkOthers(fi);

                     LinearLayout lay_obs = produtos.get(fi).findViewById(R.id.lay_observacoes);
                     ImageButton bt_inser = produtos.get(fi).findViewById(R.id.bt_insert);

                     if (showobs.get(fi)){
                         showobs.set(fi, false);

                         MU.shrinkVertical(lay_obs, null);
                         MU.shrinkHorizontal(bt_inser, null);

                     }else{
                         showobs.set(fi, true);

                         MU.growVertical(lay_obs, obsheight, null);

                         MU.growHorizontal(bt_inser, insertwidth, null);

                     }

                 }

            });


            ImageButton bt_div =  produtos.get(i).findViewById(R.id.bt_div);


            bt_div.setOnClickListener(v -> {
                gotoDivComanda(vendaproduto.get(fi), vendamodel);
            });


            final EditText tx_prod_obs =  produtos.get(i).findViewById(R.id.tx_prod_obs);

            tx_prod_obs.setText(vendaproduto.get(i).getObservacoes());

            tx_prod_obs.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    vendaproduto.get(fi).setObservacoes(tx_prod_obs.getText().toString());

                    // The timer key includes the row index, so rows do not share a pending save.
                    // The save runs only if the item is still in the list.
                    RunTimer.setTimer("prodobs"+fi, 1000, new Runnable() {
                        @Override
                        public void run() {
                            if (vendaproduto.contains(vpm)) vpm.save();
                        }
                    });

                }
            });

            tx_prod_obs.setOnFocusChangeListener((view, hasfocus) -> {
                // Skips rows whose item has moved or gone since this render; otherwise writes the
                // notes on any focus change.
                if (vendaproduto.indexOf(vpm) != fi) return;
                vendaproduto.get(fi).setObservacoes(tx_prod_obs.getText().toString());
                vendaproduto.get(fi).save();
            });

            ((TextView) produtoitem.findViewById(R.id.tx_prod_preco)).setText("R$ "+MU.format(2, vendaproduto.get(i).getPreco()));


            quant.setText(MU.format(2, vendaproduto.get(i).getQuantidade()));

            quant.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Every edit hands a save of this row to RunTimer, then compares the typed
                    // value with the stored one.
                    RunTimer.setTimer("prodquant"+fi, 1000, new Runnable() {
                        @Override
                        public void run() {
                            if (vendaproduto.contains(vpm)) vpm.save();
                        }
                    });

                    try{
                        Double itemquant = vendaproduto.get(fi).getQuantidade();
                        Double viewquant = Double.parseDouble(quant.getText().toString());

                        // Example with a stored 2.0: typing 5 calls addProd with 5.0, typing 1
                        // calls subProd, and typing 0 or a negative number deletes the row. Text
                        // that does not parse, such as an empty box, throws and the stored
                        // quantity is written back.
                        if (itemquant>viewquant){
                            if (viewquant<=0){
                                deleteProd(fi);
                            }else{
                                subProd(fi, viewquant);
                            }
                        }else{
                            if(itemquant<viewquant){
                                addProd(fi, viewquant);
                            }
                        }

                    }catch (Exception e){
                        quant.setText(""+vendaproduto.get(fi).getQuantidade());
                    }
                }
            });

            quant.setOnFocusChangeListener((view, hasfocus) -> {

                // Acts only on focus loss for a row that is still current. Unlike the watcher, an
                // equal value also goes to addProd, which saves it and rewrites the text.
                if (!hasfocus && vendaproduto.indexOf(vpm) == fi){

                    try{
                        Double itemquant = vendaproduto.get(fi).getQuantidade();
                        Double viewquant = Double.parseDouble(quant.getText().toString());

                        if (itemquant>viewquant){
                            if (viewquant<=0){
                                deleteProd(fi);
                            }else{
                                subProd(fi, viewquant);
                            }
                        }else{
                            addProd(fi, viewquant);
                        }

                    }catch (Exception e){
                        try {
                            quant.setText("" + vendaproduto.get(fi).getQuantidade());
                        }catch (Exception e2){
                            quant.setText(""+vendaproduto.get(fi).getQuantidade());
                        }

                    }

                }

            });

            // Adds 1 through addProd, so no password is ever asked for an increase.
            bt_add.setOnClickListener(v -> {
                addProd(fi, vendaproduto.get(fi).getQuantidade()+1);
            });

            bt_del.setOnClickListener(v -> {

                // A quantity of 1.0 or less goes to deletion, because subtracting 1 would reach
                // zero or below.
                if (vendaproduto.get(fi).getQuantidade()-1<=0){
                    deleteProd(fi);
                }else{
                    subProd(fi, vendaproduto.get(fi).getQuantidade()-1);
                }

                vendamodel.updateTotal();

            });

            lt_produtos.addView(produtoitem);
        }




        ((TextView) venda.findViewById(R.id.tx_total)).setText("R$ "+MU.format(2, vendamodel.getTotal()));

    }

    /**
     * The sidebar and its back-button holder are hidden only when the slide-out ends, so the
     * animation stays visible.
     */
    public void hideSidebar(){

        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                sidebar.setVisibility(View.GONE);
                back_button_holder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        sidebar.startAnimation(slideOut);


    }

    /**
     * Wires the sidebar buttons. gotoSettings calls it again when the group type changes, which
     * replaces every listener.
     */
    public void setupSideBar(){


        final ImageButton bt_goback =  findViewById(R.id.bt_goback);
        bt_goback.setOnClickListener(view -> {
            goBack();
        });


        final ImageButton bt_home =  findViewById(R.id.bt_home);
        bt_home.setOnClickListener(view -> {
            // mob_op "0" always opens tables and "1" always opens comandas. Any other value
            // reopens the mode stored in lastType, which starts at 0.
            if (Prop.getPropGlobal("mob_op").equals("0")){
                gotoMesas();
                lastType = 0;
            }else{
                if (Prop.getPropGlobal("mob_op").equals("1")){
                    gotoComanda();
                    lastType = 1;
                }else{
                    if (lastType==0){
                        gotoMesas();
                    }else{
                        gotoComanda();
                    }
                }
            }
        });


        // The sidebar starts hidden; only open_sidebar shows it.
        sidebar.setVisibility(View.GONE);
        back_button_holder.setVisibility(View.GONE);

        ImageButton close_bt = findViewById(R.id.close_sidebar);
        close_bt.setOnClickListener(view -> {
            hideSidebar();
        });

        Button close_bt2 = findViewById(R.id.close_sidebar2);
        close_bt2.setOnClickListener(view -> {
            hideSidebar();
        });

        final Button bt_vendas = findViewById(R.id.bt_vendas);
        bt_vendas.setOnClickListener(view -> {

            gotoVendas();
            hideSidebar();
        });

        final Button bt_mesas = findViewById(R.id.bt_mesas);
        bt_mesas.setOnClickListener(view -> {
            gotoMesas();
            hideSidebar();
        });

        final Button bt_comanda = findViewById(R.id.bt_comanda);
        bt_comanda.setOnClickListener(view -> {

            gotoComanda();
            hideSidebar();
        });

        final Button bt_database = findViewById(R.id.bt_database);
        bt_database.setOnClickListener(view -> {
            gotoDatabase();
            hideSidebar();
        });

        final Button bt_settings = findViewById(R.id.bt_settings);
        bt_settings.setOnClickListener(view -> {
            gotoSettings();
            hideSidebar();
        });


        final ImageButton open_sidebar = findViewById(R.id.open_sidebar);
        open_sidebar.setOnClickListener(view -> {
            sidebar.setVisibility(View.VISIBLE);

            // Load the slide-in animation
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);

            // Start the animation on the NavigationView
            sidebar.startAnimation(slideIn);
            back_button_holder.setVisibility(View.VISIBLE);

            // Only the button for the current mode is shown. The sales list appears only when
            // mob_vervendas is set.
            if (Prop.getPropGlobal("mob_op").equals("0")){
                bt_mesas.setVisibility(View.VISIBLE);
                bt_comanda.setVisibility(View.GONE);
            }else{
                bt_mesas.setVisibility(View.GONE);
                bt_comanda.setVisibility(View.VISIBLE);
            }

            if (Prop.isPropGlobal("mob_vervendas")){
                bt_vendas.setVisibility(View.VISIBLE);
            }else{
                bt_vendas.setVisibility(View.GONE);
            }

        });


    }


    /**
     * Sets the start date for the sales list from the newest caixa row: its closing date, or its
     * creation date while it is still open. With no row, or on any error, the start is today.
     */
    public void defaultFilter() {
        try {
            Logger.log("Default Filter");

            Date today = new Date();
            dateFrom = today;


            try {

                ResultSet rs = Connect.executeQuery("select * from caixa order by codigo desc");

                if (rs.next()) {
                    if (rs.getString("datafechamento") == null)
                        dateFrom = MU.datehour.parse(rs.getString("datacriacao"));
                    else
                        dateFrom = MU.datehour.parse(rs.getString("datafechamento"));
                }

                rs.getStatement().close();
                rs.close();


            } catch (Exception e) {

                Logger.log(e);
                dateFrom = today;

            }

            // No upper bound is applied; filter uses dateFrom only.
            dateTo = null;


            // Example result: " where  t.compra = false and  t.data >= '<date>' and t.codigo >= 0
            // ". It starts with " where ", so callers append more conditions with and.
            filter = " where "+wherecompra+" t.data >= '" + MU.sqldate.format(dateFrom) + "' and t.codigo >= 0 ";

            Logger.log(filter);

        } catch (Exception e) {}

    }
    /**
     * Built by defaultFilter, and wherecompra is its prefix that keeps only rows where compra is
     * false.
     */
    String filter = "";
    String wherecompra = " t.compra = false and ";


    /**
     * Lists the unfinished sales since the start date, newest first. defaultFilter runs even when
     * block is set.
     */
    public void gotoVendas() {

        Logger.print("gotoVendas");
        add_breadcrumb("vendas");

        gotoView(vendas);

        defaultFilter();

        if (block) return;

        try {


            String query =  "select * from venda as t left join cliente as c on t.cliente = c.codigo "
                    + filter + " and t.finalizado != 1 order by t.codigo desc";

            Logger.print(query);

            ResultSet resultSet = Connect.executeQuery(query);


            LinearLayout lt_addvendaempty = findViewById(R.id.lt_addvendaempty);


            try{
                // The button for a sale with no table or comanda appears only when mob_vendavazia
                // is set.
                if (Prop.isPropGlobal("mob_vendavazia")){
                    lt_addvendaempty.setVisibility(View.VISIBLE);
                }else{
                    lt_addvendaempty.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }



            final ImageButton bt_addvendaempty = findViewById(R.id.bt_addvendaempty);
            bt_addvendaempty.setOnClickListener( v ->{
               newVendaEmpty();
            });


            LinearLayout layout_vendas = findViewById(R.id.layout_vendas);
            layout_vendas.removeAllViews(); // Clear existing views


            while (resultSet.next()) {


                int codigo = resultSet.getInt("codigo");
                String inner = ""+codigo;

                // The label is the table if one is set, else the comanda, else the sale code.
                // Non-empty notes and the client name are then appended, for example "Mesa 4, sem
                // gelo, <client>".
                String numero = resultSet.getString("mesa");
                if (numero!=null){
                    inner = "Mesa "+numero;
                }else{
                    numero = resultSet.getString("comanda");
                    if (numero!=null){
                        inner = "Comanda "+numero;
                    }
                }

                try{
                    if (resultSet.getString("observacoes")!=null) {
                        if (!resultSet.getString("observacoes").equals("")) {
                            inner = inner + ", "+resultSet.getString("observacoes");
                        }
                    }

                }catch (Exception e2){}

                try{
                    // The client name is read by the qualified label c.nome; if the driver rejects
                    // that label, the name is left out.
                    String nome = resultSet.getString("c.nome");

                    if (nome !=null) {
                        if (!nome.equals("")) {
                            inner = inner + ", " + nome;
                        }
                    }
                }catch (Exception e2){}


                View vendaItem = getLayoutInflater().inflate(R.layout.venda_item, container, false);
                Button button = vendaItem.findViewById(R.id.bt_venda_item);

                button.setText(inner);

                button.setOnClickListener(v->{

                    codvenda = codigo;
                    loadVenda();

                });

                layout_vendas.addView(vendaItem);




            }

            Connect.closeRS(resultSet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists every table. The join adds each table's highest sale code, but only the table's codigo
     * is read.
     */
    public void gotoMesas(){
        Logger.print("gotoMesas");
        add_breadcrumb("mesas");
        gotoView(mesas);

        if (block) return;

        try {


            String query = "select * from mesa left join (select mesa, MAX(codigo) from venda where mesa is not null group by mesa order by mesa) as vendas on vendas.mesa = mesa.codigo";
            ResultSet resultSet = Connect.executeQuery(query);

            LinearLayout ltmesas = findViewById(R.id.layout_mesas);

            ltmesas.removeAllViews(); // Clear existing views
            while (resultSet.next()) {

                View mesaItem = getLayoutInflater().inflate(R.layout.mesa_item, container, false);

                int codigo = resultSet.getInt("codigo");

                Button button = mesaItem.findViewById(R.id.button);
                button.setText("Mesa " + codigo);

                // Opens the table's latest unfinished sale, or creates one; type 0 forces table
                // mode.
                button.setOnClickListener(v->{
                    codvenda = codigo;
                    gotoMesaComanda(codigo, 0);
                });

                ImageButton imageButton = mesaItem.findViewById(R.id.imageButton);
                // Always starts a new sale for this table.
                imageButton.setOnClickListener(v->{
                    codvenda = codigo;
                    newMesaComanda(codigo, 0);
                });


                ltmesas.addView(mesaItem);
            }

            Connect.closeRS(resultSet);
        } catch (Exception e) {
            Logger.log(e);
        }
    }


    /**
     * Settings screen. Spinner positions 0, 1 and 2 are stored as the tipogrupo strings that
     * gotoAddProduto reads.
     */
    public void gotoSettings(){

        gotoView(settings);

        add_breadcrumb("settings");

        TextView txtver = findViewById(R.id.txtver);
        txtver.setText("v"+ Version.v);

        ArrayList<String> tipos = new ArrayList<String>();

        tipos.add("Grupos");
        tipos.add("Tags");
        tipos.add("Ambos");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, tipos);
        dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);


        Spinner st_tipogrupo = settings.findViewById(R.id.st_tipogrupo);
        st_tipogrupo.setAdapter(dataAdapter);
        try{
            st_tipogrupo.setSelection(Integer.parseInt(Prop.getIPProp("tipogrupo")));
        }catch (Exception e){}

        try {
            st_tipogrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Prop.setIPProp("tipogrupo", ""+position);
                    setupSideBar();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing here
                }
            });
        }catch (Exception e){}

        final EditText tx_apelido = settings.findViewById(R.id.tx_apelido);

        try{
            tx_apelido.setText( Prop.getIPProp("apelido"));
            // This runs on both focus gain and focus loss, because hasfocus is not checked, so the
            // field is saved whenever focus changes.
            tx_apelido.setOnFocusChangeListener((view, hasfocus) -> {
                Prop.setIPProp("apelido", tx_apelido.getText().toString());
            });
        }catch (Exception e){
            tx_apelido.setText("android");
        }

        final EditText tx_vendedor = settings.findViewById(R.id.tx_vendedor);

        try{
            tx_vendedor.setText( Prop.getIPProp("vendedor"));
            tx_vendedor.setOnFocusChangeListener((view, hasfocus) -> {
                Prop.setIPProp("vendedor", tx_vendedor.getText().toString());
            });
        }catch (Exception e){
            tx_vendedor.setText("");
        }

    }

    /**
     * typemc -1 follows mob_op, 0 forces table and 1 forces comanda.
     */
    private void gotoMesaComanda(final int i){gotoMesaComanda(i, -1);}

    private void gotoMesaComanda(final int i, int typemc) {


        // The mode is an int (1 for table) so that ismesa^1 below can turn it into a typemc code.
        int ismesa = Prop.getPropGlobal("mob_op").equals("0")?1:0;
        if (typemc==0){
            ismesa = 1;
        }else {
            if (typemc==1)
                ismesa = 0;
        }


        // Only the latest sale for the number is checked. If it is finished, a new sale is created
        // instead of reopening an older one.
        String querym = "select * from venda as t where mesa = "+i+" order by codigo desc limit 1";
        String queryc = "select * from venda as t where comanda = "+i+" order by codigo desc limit 1";

        String s = (ismesa==1)?querym:queryc;


        try{
            ResultSet rs = Connect.executeQuery(s);

            if (rs.next()){

                if (rs.getInt("finalizado")!=1){
                    codvenda = rs.getInt("codigo");

                    loadVenda();

                }else{
                    // XOR maps the flag to typemc: table 1 gives 0, which newMesaComanda reads as
                    // table, and comanda 0 gives 1, which it reads as comanda.
                    newMesaComanda(i, ismesa^1);
                }

            }else{
                newMesaComanda(i, ismesa^1);
            }


            Connect.closeRS(rs);

        }catch (Exception e ){
            Logger.print(e);
        }
    }

    private void newMesaComanda(final int i){
        newMesaComanda(i, -1);
    }

    /**
     * Creates a sale with neither table nor comanda and opens it. A vendedor that is missing or
     * not numeric is skipped.
     */
    private void newVendaEmpty(){
        try{

            Venda_Model vm = new Venda_Model();

            try {
                vm.loadVendedor(Integer.parseInt(Prop.getIPProp("vendedor")));
            }catch (Exception e){}

            vm.setData(new Date());
            vm.setHora(MU.formatDate(new Date(), MU.hourFormat));
            vm.setIp(MU.getMacAd());
            vm.setCompra(false);


            vm.getTotal();
            vm.save();

            vendamodel = vm;
            // The code is read after save, then becomes the current sale before rendering.
            codvenda = vm.getCodigo();
            showVendaProduto();

        }catch (Exception e){
            Logger.print(e);
        }
    }

    /**
     * Creates a sale stamped with the current date, time and device address, assigns it to a table
     * or a comanda by mode, saves it and opens it.
     */
    private void newMesaComanda(final int i, int typemc) {

        boolean typeismesa = Prop.getPropGlobal("mob_op").equals("0");
        if (typemc==0){
            typeismesa = true;
        }else {
            if (typemc==1)
                typeismesa = false;
        }


        try{

            Venda_Model vm = new Venda_Model();

            try {
                vm.loadVendedor(Integer.parseInt(Prop.getIPProp("vendedor")));
            }catch (Exception e){}

            vm.setData(new Date());
            vm.setHora(MU.formatDate(new Date(), MU.hourFormat));
            vm.setIp(MU.getMacAd());
            vm.setCompra(false);

            vm.getTotal();
            if (typeismesa) {
                vm.setMesa(i);
            }else{
                vm.setComanda(i);
            }
            vm.save();

            vendamodel = vm;
            codvenda = vm.getCodigo();
            showVendaProduto();

        }catch (Exception e){
            Logger.print(e);
        }

    }


    /**
     * Shows the connection settings from the stored properties. The password is decrypted for
     * display and encrypted again whenever it is stored.
     */
    private void gotoDatabase() {

        gotoView(database);

        add_breadcrumb("database");

        EditText dbaddress = findViewById(R.id.dbaddress);
        EditText dbport = findViewById(R.id.dbport);
        EditText dbname = findViewById(R.id.dbname);
        EditText dbuser = findViewById(R.id.dbuser);
        EditText dbpassword = findViewById(R.id.dbpassword);

        System.out.println("dbaddress:: "+Prop.getIPProp("dbaddress"));

        dbaddress.setText(Prop.getIPProp("dbaddress"));
        dbport.setText(Prop.getIPProp("dbport"));
        dbname.setText(Prop.getIPProp("dbname"));
        dbuser.setText(Prop.getIPProp("dbuser"));
        dbpassword.setText(AES.decryptcerto(Prop.getIPProp("dbpassword")));

        // Each field is stored on any focus change, so partial edits are kept even without
        // connecting.
        dbaddress.setOnFocusChangeListener((view, hasfocus) -> {
           Prop.setIPProp("dbaddress",  dbaddress.getText().toString());
        });

        dbport.setOnFocusChangeListener((view, hasfocus) -> {
            Prop.setIPProp("dbport",  dbport.getText().toString());
        });

        dbname.setOnFocusChangeListener((view, hasfocus) -> {
            Prop.setIPProp("dbname",  dbname.getText().toString());
        });

        dbuser.setOnFocusChangeListener((view, hasfocus) -> {
            Prop.setIPProp("dbuser",  dbuser.getText().toString());
        });

        dbpassword.setOnFocusChangeListener((view, hasfocus) -> {
            Prop.setIPProp("dbpassword",  AES.encryptcerto( dbpassword.getText().toString()));
        });

        final Button bt_connect = database.findViewById(R.id.bt_connect);

        bt_connect.setOnClickListener(view -> {

            try{

                // Every field is stored again before reconnecting, so the value still being typed
                // is used.
                Prop.setIPProp("dbaddress",  dbaddress.getText().toString());

                Prop.setIPProp("dbport",  dbport.getText().toString());

                Prop.setIPProp("dbname",  dbname.getText().toString());

                Prop.setIPProp("dbuser",  dbuser.getText().toString());

                Prop.setIPProp("dbpassword",  AES.encryptcerto( dbpassword.getText().toString()));


                // On success the block flag is refreshed and tables open, whatever mob_op says; a
                // null connection or an exception shows the same error message.
                if (Connect.reconnect()!=null){

                    block = Connect.blockDroid();

                    gotoMesas();

                }else{
                    MU.showMessage("Verifique os dados informados e se a porta foi liberada no servidor", "Erro ao conectar");
                }


            }catch (Exception e){
                Logger.print(e);
                MU.showMessage("Verifique os dados informados e se a porta foi liberada no servidor", "Erro ao conectar");
            }

        });



    }

}
