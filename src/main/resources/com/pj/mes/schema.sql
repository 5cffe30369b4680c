create table mes_authorization (
    id int auto_increment primary key,
    order_external_id varchar(11),
    transaction_id varchar(32),
    amount bigint,
    error_code varchar(3),
    auth_code varchar(6),
    avs_result varchar(1),
    cvv2_result varchar(1),
    auth_response_text varchar(255),
    creation_date timestamp default current_timestamp,
    last_updated_date timestamp default current_timestamp
);

create table mes_capture (
    id int auto_increment primary key,
    authorization_id int,
    amount bigint,
    error_code varchar(3),
    auth_response_text varchar(255),
    creation_date timestamp default current_timestamp,
    last_updated_date timestamp default current_timestamp
);

create table mes_void (
    id int auto_increment primary key,
    authorization_id int,
    error_code varchar(3),
    auth_response_text varchar(255),
    creation_date timestamp default current_timestamp,
    last_updated_date timestamp default current_timestamp
);

create table mes_refund (
    id int auto_increment primary key,
    capture_id int,
    amount bigint,
    error_code varchar(3),
    auth_response_text varchar(255),
    creation_date timestamp default current_timestamp,
    last_updated_date timestamp default current_timestamp
);
