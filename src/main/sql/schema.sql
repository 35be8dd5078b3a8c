-- Tables and columns that the app reads and writes on the shop's MariaDB/MySQL server
create table if not exists prop (
    nome varchar(100) primary key,
    valor text
);

create table if not exists grupoproduto (
    codigo int primary key,
    nome varchar(100) not null,
    cfop int default 0,
    ncm int default 0
);

create table if not exists produto (
    codigo int primary key,
    nome varchar(150) not null,
    descricao varchar(255) default '',
    preco double not null default 0,
    ean varchar(50),
    grupo int,
    keywords varchar(255),
    estoque double not null default 0,
    balanca int default 0,
    desconto double default 0,
    acrescimo double default 0,
    descontoporcento double default 0,
    acrescimoporcento double default 0,
    vseg double default 0,
    cfop int default 0,
    ncm int default 0
);

create table if not exists vendedor (
    codigo int primary key,
    nome varchar(100) not null
);

create table if not exists cliente (
    codigo int primary key,
    nome varchar(150) not null
);

create table if not exists mesa (
    codigo int primary key
);

create table if not exists caixa (
    codigo int primary key,
    datacriacao datetime not null,
    datafechamento datetime
);

create table if not exists venda (
    codigo int primary key,
    data date,
    hora varchar(8),
    ip varchar(50),
    vendedor int,
    cliente int,
    mesa int,
    comanda int,
    observacoes text,
    total double default 0,
    compra tinyint(1) not null default 0,
    finalizado tinyint(1) not null default 0
);

create table if not exists vendaproduto (
    chave int primary key,
    codigo int not null,
    quantidade double not null default 0,
    venda int,
    nome varchar(150),
    preco double default 0,
    produto int,
    total double default 0,
    desconto double default 0,
    acrescimo double default 0,
    descontoporcento double default 0,
    acrescimoporcento double default 0,
    keywords varchar(255),
    compra tinyint(1) not null default 0,
    pago double default 0,
    observacoes text,
    data date,
    vseg double default 0,
    cfop int default 0,
    ncm int default 0
);

create table if not exists vendaproduto_apagado (
    chave int auto_increment primary key,
    venda int,
    natop varchar(20),
    antes text,
    depois text,
    totalantes double,
    totaldepois double,
    vendaxml mediumtext
);

-- The desktop system reads its commands from here
create table if not exists execute (
    chave int auto_increment primary key,
    codigo int,
    comando text,
    mac varchar(50),
    resposta text
);

create table if not exists impressora (
    codigo int primary key,
    nome varchar(100) not null,
    producao tinyint(1) not null default 0
);
